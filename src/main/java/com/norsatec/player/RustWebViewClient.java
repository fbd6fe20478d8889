package com.norsatec.player;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Tracks the page the WebView shows; Ipc sends pageId with each message to the native side. */
public class RustWebViewClient extends WebViewClient {
    /** URL of the current page; null until the first page starts loading. */
    public String pageId;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageId = url;
        super.onPageStarted(view, url, favicon);
    }
}
