/*
 * Robolectric shadow for WebView that appends every evaluated script and every added JavaScript
 * interface name to lists the tests read, then passes each call on to ShadowWebView so its own
 * handling still runs.
 */
package com.norsatec.player;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow of WebView that keeps every script evaluated and every interface added, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Synchronized so that single adds and size reads from different threads don't corrupt the
     * list; iterating it still needs the list's lock.
     */
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    public final List<String> interfaceNames = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        interfaceNames.add(name);
        super.addJavascriptInterface(object, name);
    }
}
