package com.norsatec.player;

import android.webkit.ValueCallback;

/**
 * Carries requestId so deliverScriptResult can pair the value with its request. The value must be
 * a String or null.
 */
public final class ScriptResultCallback implements ValueCallback {
    public final RustWebView webView;
    public final int requestId;

    public ScriptResultCallback(RustWebView rustWebView, int i) {
        this.webView = rustWebView;
        this.requestId = i;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        int requestId = this.requestId;
        String jSONStringRaw = (String) obj;
        RustWebView.deliverScriptResult(requestId, webView, jSONStringRaw);
    }
}
