package com.norsatec.player;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric through create, start and resume, with the
 * stand-ins, and prints what it set up. Run by `mvn -B -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        AppHarness app = AppHarness.start();
        System.out.println("JavaScript interfaces on the WebView:");
        for (String name : app.web.interfaceNames) {
            System.out.println("  " + name + " -> " + app.bridge(name).getClass().getName());
        }
        System.out.println("Views in the content root, bottom to top:");
        ViewGroup content = app.content();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            System.out.println("  " + i + ": " + child.getClass().getName()
                    + (child.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        System.out.println("URL loaded: " + app.web.getLastLoadedUrl());
        System.out.println("Scripts evaluated:");
        for (String script : app.web.scripts) {
            System.out.println("  " + script);
        }
        // The page's first message, as the frontend sends it through window.ipc.postMessage.
        ((Ipc) app.bridge("ipc")).postMessage("{\"cmd\":\"ready\"}");
    }
}
