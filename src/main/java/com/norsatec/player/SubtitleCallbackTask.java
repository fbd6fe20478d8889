/*
 * Runs one of two callbacks that share the same fields: kind 0 forwards a picker error to an
 * ExoPlayerBridge, and kind 1 applies a fetched subtitle to a VLCPlayerBridge. Kind 1 first drops
 * replies that belong to an old session or an old subtitle request. It then adds the subtitle URL
 * to the player as a selected slave and turns the language code into a label for the overlay.
 * Last, it sends an onSubtitleLoaded event with that label and the session id. A null URL means no
 * subtitle was found, and the overlay label becomes Off.
 */
package com.norsatec.player;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

public final class SubtitleCallbackTask implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * Holds the subtitle URL for kind 1, or the error step for kind 0.
     */
    public final String url;
    /**
     * Holds the language code for kind 1, or the error message for kind 0.
     */
    public final String language;
    /**
     * Holds the playback session for kind 1, or the request id for kind 0.
     */
    public final long sessionId;

    public SubtitleCallbackTask(
            ExoPlayerBridge bridge,
            String step,
            String message,
            long requestId
    ) {
        // The arguments go straight to setPickerError in the same order.
        kind = 0;
        target = bridge;
        this.url = step;
        this.language = message;
        this.sessionId = requestId;
    }

    /**
     * The argument order differs from the kind 0 constructor: here the session id comes before the
     * URL and the language.
     */
    public SubtitleCallbackTask(
            VLCPlayerBridge bridge,
            long playbackSessionId,
            String subtitleUrl,
            String language
    ) {
        kind = 1;
        target = bridge;
        this.sessionId = playbackSessionId;
        this.url = subtitleUrl;
        this.language = language;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ExoPlayerBridge) target).setPickerError(
                        url,
                        language,
                        sessionId
                );
                return;
            default:
                VLCPlayerBridge bridge = (VLCPlayerBridge) target;
                // Both checks must pass: isCurrentSession must accept the id, and the id must
                // equal subtitleRequestSessionId. For example, with session 7 and
                // subtitleRequestSessionId 8, the reply is only logged and nothing else changes.
                if (!bridge.isCurrentSession(sessionId) || bridge.subtitleRequestSessionId != sessionId) {
                    VLCPlayerBridge.Companion.log("Subtitle callback ignored - stale session=" + sessionId + " current=" + bridge.playbackSessionId + " request=" + bridge.subtitleRequestSessionId);
                    return;
                }
                String subtitleMrl = url;
                // A null URL skips this block and falls through to the no-subtitles handling
                // below.
                if (subtitleMrl != null) {
                    VLCPlayerBridge.Companion.log("Subtitle URL received");
                    MediaPlayer mediaPlayer = bridge.mediaPlayer;
                    // true selects the subtitle slave at once.
                    // The logged result is null when no player exists.
                    VLCPlayerBridge.Companion.log("addSlave result: " + (mediaPlayer != null ? Boolean.valueOf(mediaPlayer.addSlave(IMedia.Slave.Type.Subtitle, Uri.parse(subtitleMrl), true)) : null));
                    // Known language codes get a display name; any other code is shown upper-cased.
                    String currentLanguage = language;
                    // language must be non-null here, since hashCode is called on it. Each case
                    // checks again with equals because different strings can share a hash code.
                    // For example, "en" hashes to 3241 and becomes English, while "jp" matches no
                    // case and becomes JP.
                    switch (currentLanguage.hashCode()) {
                        case 3121:
                            if (currentLanguage.equals("ar")) {
                                currentLanguage = "Arabic";
                                break;
                            }
                            // A string that matches the hash but is not "ar" is upper-cased, the
                            // same as in the default case.
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3201:
                            if (currentLanguage.equals("de")) {
                                currentLanguage = "German";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3241:
                            if (currentLanguage.equals("en")) {
                                currentLanguage = "English";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3246:
                            if (currentLanguage.equals("es")) {
                                currentLanguage = "Spanish";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3276:
                            if (currentLanguage.equals("fr")) {
                                currentLanguage = "French";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3371:
                            if (currentLanguage.equals("it")) {
                                currentLanguage = "Italian";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3518:
                            if (currentLanguage.equals("nl")) {
                                currentLanguage = "Dutch";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3588:
                            if (currentLanguage.equals("pt")) {
                                currentLanguage = "Portuguese";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3651:
                            if (currentLanguage.equals("ru")) {
                                currentLanguage = "Russian";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        case 3886:
                            if (currentLanguage.equals("zh")) {
                                currentLanguage = "Chinese";
                                break;
                            }
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                        default:
                            currentLanguage = currentLanguage.toUpperCase(Locale.ROOT);
                            break;
                    }
                    // The overlay label is set before the frontend is told; a missing overlay
                    // skips only the label, and the event is still sent.
                    NativeOverlay nativeOverlay = bridge.nativeOverlay;
                    if (nativeOverlay != null) {
                        nativeOverlay.updateSubtitleLabel(currentLanguage);
                    }
                    String eventData;
                    try {
                        // For English in session 7, this builds
                        // {"language":"English","sessionId":7}.
                        eventData = new JSONObject().put("language", currentLanguage).put("sessionId", sessionId).toString();
                    } catch (JSONException ex) {
                        // The checked JSONException is rethrown unchanged rather than wrapped, so
                        // run needs no throws clause.
                        throw sneakyThrow(ex);
                    }
                    bridge.notifyFrontend("onSubtitleLoaded", eventData);
                    return;
                }
                // Reached only when both session checks passed and the URL is null.
                VLCPlayerBridge.Companion.log("No subtitles found");
                NativeOverlay nativeOverlay = bridge.nativeOverlay;
                if (nativeOverlay != null) {
                    nativeOverlay.updateSubtitleLabel("Off");
                    return;
                }
                return;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
