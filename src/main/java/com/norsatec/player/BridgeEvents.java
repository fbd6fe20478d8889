package com.norsatec.player;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

/** Renderer event dispatch helpers. */
public final class BridgeEvents {

    /**
     * Builds the `window` CustomEvent script for one renderer event. Stream
     * URLs are removed from playback and subtitle payloads, and string error
     * fields are redacted before dispatch.
     */
    public static String buildDispatchScript(String channel, String event, String dataJson) {
        // Any throwable, checked or not, leaves through rethrow unchanged.
        try {
            JSONObject data;
            try {
                data = new JSONObject(dataJson);
            } catch (JSONException ignored) {
                // A payload that doesn't parse is dispatched as an empty object instead of failing
                // the dispatch.
                data = new JSONObject();
            }
            // Only these two events lose `url`; every other event keeps that field.
            if (event.equals("onPlaybackStarted") || event.equals("onSubtitleLoaded")) {
                data.remove("url");
            }
            if (event.equals("onError")) {
                for (String key : (List<String>) CollectionsKt.listOf(new String[]{"error", "message"})) {
                    // Only string values are redacted; a non-string error or message passes
                    // through as is.
                    if (data.opt(key) instanceof String) {
                        var value = data.getString(key);
                        data.put(key, LogSafety.redactSensitive(value));
                    }
                }
            }
            // Channel and event are JSON-quoted so quotes or backslashes in them stay inside
            // string literals. Data is inserted as serialized JSON.
            return "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(channel) +
                    ", { detail: { event: " + JSONObject.quote(event) + ", data: " + data + " } }))";
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Maps non-finite floats to JSON null and other values to a Double. */
    public static Object toJsonValue(float value) {
        // JSON has no NaN or Infinity, so these become JSONObject.NULL. For example, 1.5f gives
        // 1.5 and Float.NaN gives null.
        var number = Double.valueOf(value);
        if (number.isInfinite() || number.isNaN()) {
            number = null;
        }
        if (number == null) {
            return JSONObject.NULL;
        }
        return number;
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
