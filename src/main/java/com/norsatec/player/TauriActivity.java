package com.norsatec.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

/**
 * Base activity of the Tauri shell. onCreate puts a RustWebView on screen as the first child of
 * the content view; the rest of the set-up is posted, so a subclass's onCreate has finished before
 * onWebViewCreate receives the WebView. After that the "ipc" interface is registered and the
 * frontend URL (R.string.frontend_url) is loaded.
 */
public abstract class TauriActivity extends ComponentActivity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebViewClient webViewClient = new RustWebViewClient();
        // The chrome client registers its activity-result launchers, which is allowed only before
        // the activity is started.
        RustWebChromeClient chromeClient = new RustWebChromeClient(this);
        RustWebView webView = new RustWebView(this);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        // Views a subclass adds to android.R.id.content afterwards are drawn above the WebView
        // until it restacks them in onWebViewCreate.
        setContentView(webView);
        mainHandler.post(() -> {
            onWebViewCreate(webView);
            // Injected objects reach the page from its next load, so this comes before loadUrl.
            webView.addJavascriptInterface(new Ipc(webViewClient), "ipc");
            webView.loadUrl(getString(R.string.frontend_url));
        });
    }

    /** Called once with the WebView, before the first page load. */
    public void onWebViewCreate(WebView webView) {
    }
}
