/*
 * Lets page script post string messages, which are handed to a native ipc function together with
 * the owning client's pageId.
 */
package com.norsatec.player;

import android.webkit.JavascriptInterface;

/** JavaScript interface that forwards posted messages to the native `ipc` handler. */
public final class Ipc {
    public final RustWebViewClient webViewClient;

    static {
        System.loadLibrary("potable_stream_player_lib");
    }

    public Ipc(RustWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String value) {
        // Null posts are dropped without reaching native code.
        if (value != null) {
            ipc(webViewClient.pageId, value);
        }
    }

    private final native void ipc(String abiInstanceId, String body);
}
