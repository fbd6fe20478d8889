/*
 * Carries out one of eight UI or update actions picked by kind, with target and payload cast to
 * the types that kind needs. Kind 0 applies a NativeTheme across the activity window, the web
 * view, the overlay and both player bridges, then saves the theme's JSON through the theme cache
 * writer. Kinds 1 to 6 forward to overlay scroll helpers, a WebView load, or dispatch calls on the
 * storage and update bridges. The default kind launches the package installer for a downloaded
 * APK. If install permission is missing, it opens the unknown-sources settings screen instead, and
 * each launch failure becomes an installer error message.
 */
package com.norsatec.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

public final class UiActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The arguments come as kind, target, payload, and the casts in run decide what target and
     * payload must hold for each kind.
     */
    public UiActionTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                NativeTheme nativeTheme = (NativeTheme) payload;
                // The theme is stored on the activity before any view is repainted, so the field
                // is set even if a later step throws.
                mainActivity.nativeTheme = nativeTheme;
                mainActivity.getWindow().getDecorView().setBackgroundColor(nativeTheme.getBackgroundColor());
                // The content frame may be absent, hence the null check; the decor view is painted
                // either way.
                FrameLayout contentView = mainActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                if (contentView != null) {
                    contentView.setBackgroundColor(nativeTheme.getBackgroundColor());
                }
                WebView webView = mainActivity.webViewRef;
                if (webView != null) {
                    webView.setBackgroundColor(nativeTheme.getBackgroundColor());
                }
                // The overlay and each bridge are optional and skipped when null, so a theme can
                // be applied before they exist.
                NativeOverlay nativeOverlay = mainActivity.nativeOverlay;
                if (nativeOverlay != null) {
                    nativeOverlay.setTheme(nativeTheme);
                }
                ExoPlayerBridge exoPlayerBridge = mainActivity.exoPlayerBridge;
                if (exoPlayerBridge != null) {
                    exoPlayerBridge.setTheme(nativeTheme);
                }
                VLCPlayerBridge vlcPlayerBridge = mainActivity.vlcPlayerBridge;
                if (vlcPlayerBridge != null) {
                    vlcPlayerBridge.setTheme(nativeTheme);
                }
                NativeThemeCache nativeThemeCache = mainActivity.nativeThemeCache;
                // Warnings go through LogSafety.redactSensitive before they reach the log.
                kotlin.jvm.functions.Function1<String, Object> logWarning = message -> android.util.Log.w("MainActivity", LogSafety.redactSensitive(message));
                try {
                    // A false return from the writer and a SecurityException both only log a
                    // warning; the theme stays applied to the views either way.
                    if (!nativeThemeCache.writer.invoke(nativeTheme.toJson())) {
                        logWarning.invoke("Failed to persist native theme; startup theme may reset");
                        return;
                    }
                    return;
                } catch (SecurityException e) {
                    logWarning.invoke("Native theme cache write unavailable; startup theme may reset");
                    return;
                }
            case 1:
                // Kinds 1 and 2 call static NativeOverlay helpers, passing a layout and its scroll
                // container.
                NativeOverlay.centerPickerFocus((LinearLayout) target, (ScrollView) payload);
                return;
            case 2:
                NativeOverlay.scrollPickerTabs((LinearLayout) target, (HorizontalScrollView) payload);
                return;
            case 3:
                WebView targetView = (WebView) target;
                String url = (String) payload;
                targetView.loadUrl(url);
                return;
            case 4:
                ((StorageBridge) target).dispatch((JSONObject) payload);
                return;
            case 5:
                ((UpdateBridge) target).dispatchState((JSONObject) payload);
                return;
            case 6:
                ((UpdateBridge) target).installerError((String) payload);
                return;
            default:
                UpdateBridge updateBridge = (UpdateBridge) target;
                File file = (File) payload;
                try {
                    // Before Android O there is no per-app install permission, so the installer
                    // launches at once; from O on, canRequestPackageInstalls must return true
                    // first.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || updateBridge.activity.getPackageManager().canRequestPackageInstalls()) {
                        // The authority must match the FileProvider declared as packageName +
                        // ".updates". A file outside that provider's paths makes
                        // getUriForFile throw IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(updateBridge.activity, updateBridge.activity.getPackageName() + ".updates", file);
                        // The installer needs FLAG_GRANT_READ_URI_PERMISSION to read
                        // the content URI.
                        Intent installIntent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // beforeInstallerLaunch runs before startActivity, so it still runs if the
                        // launch then throws.
                        updateBridge.beforeInstallerLaunch.invoke();
                        updateBridge.activity.startActivity(installIntent);
                        return;
                    }
                    // The flag is set before the settings screen opens, and then a kind 0
                    // UpdateTask is queued on the bridge's executor.
                    updateBridge.permissionScreenOpen = true;
                    updateBridge.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + updateBridge.activity.getPackageName())));
                    updateBridge.executor.execute(new UpdateTask(updateBridge, 0));
                    return;
                } catch (ActivityNotFoundException e) {
                    updateBridge.installerError("This TV has no compatible installer or install-permission screen. Install the APK manually.");
                } catch (SecurityException e) {
                    updateBridge.installerError("Android blocked installation. Check the permission to install apps from NORSATEC.");
                } catch (IllegalArgumentException e) {
                    updateBridge.installerError("Android could not share the update APK. Install a corrected updater build manually.");
                }
                return;
        }
    }
}
