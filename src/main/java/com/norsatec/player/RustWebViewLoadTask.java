/*
 * Loads content into a RustWebView when run: kind 0 treats the content as HTML data and any other
 * kind treats it as a URL.
 */
package com.norsatec.player;

public final class RustWebViewLoadTask implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String content;

    public RustWebViewLoadTask(int kind, RustWebView view, String content) {
        this.kind = kind;
        this.view = view;
        this.content = content;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // With a null encoding, loadData reads the content as percent-encoded text rather
                // than base64.
                view.loadData(content, "text/html", null);
                return;
            default:
                view.loadUrl(content);
                return;
        }
    }
}
