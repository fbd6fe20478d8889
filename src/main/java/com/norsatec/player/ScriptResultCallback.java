/*
 * Receives a script evaluation result and passes it, together with the stored request id and web
 * view, to RustWebView.deliverScriptResult.
 */
package com.norsatec.player;

import android.webkit.ValueCallback;

public final class ScriptResultCallback implements ValueCallback {
    public final RustWebView webView;
    public final int requestId;

    public ScriptResultCallback(RustWebView webView, int requestId) {
        this.webView = webView;
        this.requestId = requestId;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The value is cast to String, so a result that is not a String throws ClassCastException.
        RustWebView.deliverScriptResult(requestId, webView, (String) value);
    }
}
