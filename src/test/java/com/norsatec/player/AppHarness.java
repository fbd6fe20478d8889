/*
 * Test harness that starts MainActivity under Robolectric and gives the tests its WebView's
 * recording shadow. The constructor runs the lifecycle, drains the main looper so the posted
 * WebView set-up runs, then feeds the client a page start and finish. Tests read the scripts the
 * app evaluated through mark-based helpers, and they drive asynchronous work with idle and await.
 */
package com.norsatec.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** MainActivity started as the app starts it: create, start, resume (window shown), then the posted WebView set-up. */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final RustWebView webView;
    public final RecordingWebView web;

    private AppHarness() {
        // Registers an AndroidKeyStore provider only if none is present, so repeated starts in one
        // JVM do not add a second one.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        // visible() attaches the window, which the activity's view set-up needs before the posted
        // onWebViewCreate runs.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        // This drain runs the task TauriActivity posted, which adds the interfaces and loads the
        // frontend URL.
        idle();
        // The WebView is found by type, not by child index, because the activity may restack the
        // content children.
        webView = find(content(), RustWebView.class);
        web = Shadow.extract(webView);
        // The frontend "loads": the client sees the page start, so pageId holds its URL.
        web.getWebViewClient().onPageStarted(webView, web.getLastLoadedUrl(), null);
        // The finish callback follows the start so any page-ready work in the client runs, and the
        // next idle runs what it posts.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        idle();
    }

    public static AppHarness start() {
        return new AppHarness();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    @SuppressWarnings("unchecked")
    public <T> T bridge(String name) {
        return (T) web.getJavascriptInterface(name);
    }

    /** Scripts evaluated since the mark, i.e. since scripts.size() was mark. */
    public List<String> scriptsSince(int mark) {
        // Scripts may be recorded from other threads, so the copy is taken while holding the
        // list's lock.
        synchronized (web.scripts) {
            return new ArrayList<>(web.scripts.subList(mark, web.scripts.size()));
        }
    }

    /**
     * True when one single script contains every part; parts spread across different scripts do
     * not count.
     */
    public boolean sent(int mark, String... parts) {
        for (String script : scriptsSince(mark)) {
            boolean all = true;
            for (String part : parts) {
                all &= script.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds or the timeout passes; background threads keep running. */
    public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The timeout is wall-clock time, and each round drains the main looper and then sleeps 20
        // ms.
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // A last drain and check after the deadline catch a condition that became true during the
        // final sleep.
        idle();
        return condition.call();
    }

    /**
     * Depth-first in child order, returning the first match, which is the root itself if it
     * matches, or null.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
