package com.norsatec.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Map;

/**
 * The WebView the Tauri core drives. The core may call from any thread, so each load and script is
 * posted to the main thread; a script's result goes back to the core with the id it came with.
 */
public class RustWebView extends WebView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RustWebView(Context context) {
        super(context);
    }

    public final void loadUrlMainThread(String url) {
        mainHandler.post(new RustWebViewLoadTask(1, this, url));
    }

    public final void loadUrlMainThread(String url, Map<String, String> headers) {
        mainHandler.post(new ImageLoadTask(this, url, headers, 4));
    }

    public final void loadHTMLMainThread(String html) {
        mainHandler.post(new RustWebViewLoadTask(0, this, html));
    }

    /** The result arrives as JSON text (or null) through ScriptResultCallback. */
    public final void evalScript(int requestId, String script) {
        mainHandler.post(() -> evaluateJavascript(script, new ScriptResultCallback(this, requestId)));
    }

    public static void deliverScriptResult(int requestId, RustWebView webView, String result) {
        webView.onEval(requestId, result);
    }

    private native void onEval(int requestId, String result);
}
