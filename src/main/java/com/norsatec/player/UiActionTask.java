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

/**
 * Holds several unrelated UI actions chosen by kind. The target and payload must have the types
 * its case casts them to, or run() throws ClassCastException.
 */
public final class UiActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public UiActionTask(int kind, Object obj, Object obj2) {
        this.kind = kind;
        this.target = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Object obj = this.payload;
        Object obj2 = this.target;
        switch (i) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj2;
                NativeTheme nativeTheme = (NativeTheme) obj;
                mainActivity.nativeTheme = nativeTheme;
                // The decor view, content view and WebView all get the same background, so no
                // layer shows a different colour while the theme changes.
                mainActivity.getWindow().getDecorView().setBackgroundColor(nativeTheme.getBackgroundColor());
                FrameLayout contentView = mainActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                if (contentView != null) {
                    contentView.setBackgroundColor(nativeTheme.getBackgroundColor());
                }
                WebView webView = mainActivity.webViewRef;
                if (webView != null) {
                    webView.setBackgroundColor(nativeTheme.getBackgroundColor());
                }
                NativeOverlay nativeOverlay = mainActivity.nativeOverlay;
                if (nativeOverlay != null) {
                    nativeOverlay.setTheme(nativeTheme);
                }
                ExoPlayerBridge exoPlayerBridge = mainActivity.exoPlayerBridge;
                if (exoPlayerBridge != null) {
                    exoPlayerBridge.setTheme(nativeTheme);
                }
                VLCPlayerBridge vLCPlayerBridge = mainActivity.vlcPlayerBridge;
                if (vLCPlayerBridge != null) {
                    vLCPlayerBridge.setTheme(nativeTheme);
                }
                // The theme is saved after it has been applied. A save that returns false or is
                // blocked only logs a message, and the theme stays applied for this session.
                NativeThemeCache nativeThemeCache = mainActivity.nativeThemeCache;
                kotlin.jvm.functions.Function1<String, Object> mainActivity$onCreate$3 = message -> android.util.Log.w("MainActivity", LogSafety.redactSensitive(message));
                try {
                    if (!(Boolean) nativeThemeCache.writer.invoke(nativeTheme.toJson())) {
                        mainActivity$onCreate$3.invoke("Failed to persist native theme; startup theme may reset");
                        return;
                    }
                    return;
                } catch (SecurityException e) {
                    mainActivity$onCreate$3.invoke("Native theme cache write unavailable; startup theme may reset");
                    return;
                }
            case 1:
                NativeOverlay.centerPickerFocus((LinearLayout) obj2, (ScrollView) obj);
                return;
            case 2:
                NativeOverlay.scrollPickerTabs((LinearLayout) obj2, (HorizontalScrollView) obj);
                return;
            case 3:
                WebView targetView = (WebView) obj2;
                String url = (String) obj;
                targetView.loadUrl(url);
                return;
            case 4:
                ((StorageBridge) obj2).dispatch((JSONObject) obj);
                return;
            case 5:
                ((UpdateBridge) obj2).dispatchState((JSONObject) obj);
                return;
            case 6:
                ((UpdateBridge) obj2).installerError((String) obj);
                return;
            default:
                // Starts the APK install, or opens the unknown-sources screen when the app may not
                // install packages yet.
                UpdateBridge updateBridge = (UpdateBridge) obj2;
                File file = (File) obj;
                try {
                    // canRequestPackageInstalls exists only from API 26. Below that, the install
                    // intent is sent without checking.
                    if (Build.VERSION.SDK_INT < 26 || updateBridge.activity.getPackageManager().canRequestPackageInstalls()) {
                        // The authority must match the FileProvider declared as packageName +
                        // ".updates". A file outside that provider's paths makes
                        // getUriForFile throw IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(updateBridge.activity, updateBridge.activity.getPackageName() + ".updates", file);
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION. The installer needs it to read
                        // the content URI.
                        Intent addFlags = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(1);
                        updateBridge.beforeInstallerLaunch.invoke();
                        updateBridge.activity.startActivity(addFlags);
                        return;
                    }
                    // This is set before the settings screen opens, and UpdateTask kind 0 is
                    // queued right after it.
                    updateBridge.permissionScreenOpen = true;
                    updateBridge.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + updateBridge.activity.getPackageName())));
                    updateBridge.executor.execute(new UpdateTask(updateBridge, 0));
                    return;
                } catch (ActivityNotFoundException e2) {
                    updateBridge.installerError("This TV has no compatible installer or install-permission screen. Install the APK manually.");
                } catch (SecurityException e3) {
                    updateBridge.installerError("Android blocked installation. Check the permission to install apps from NORSATEC.");
                } catch (IllegalArgumentException e4) {
                    updateBridge.installerError("Android could not share the update APK. Install a corrected updater build manually.");
                }
                return;
        }
    }
}
