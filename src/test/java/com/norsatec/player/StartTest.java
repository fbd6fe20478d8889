/*
 * Robolectric tests that start the app through AppHarness and check its startup wiring and the ipc
 * bridge. The first checks the exact order of the registered JavaScript interfaces, the view
 * stacking in the content view, the start page loaded and the theme-ready event. The second swaps
 * System.out to capture what the ipc stub prints, and restores it in finally even if a call
 * throws.
 */
package com.norsatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersBridgesStacksViewsAndLoadsTheFrontend() {
        AppHarness app = AppHarness.start();
        // The list is compared in order, so adding or moving a bridge changes this expectation.
        assertEquals(Arrays.asList("ExoPlayerBridge", "AppLifecycleBridge", "KeyboardBridge", "KeystoreBridge",
                "UpdateBridge", "StorageBridge", "VLCPlayerBridge", "ipc"), app.web.interfaceNames);
        ViewGroup content = app.content();
        // The hidden video container sits under the WebView, the overlay above it.
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        assertSame(app.webView, content.getChildAt(1));
        assertEquals("http://tauri.localhost/", app.web.getLastLoadedUrl());
        assertTrue(app.sent(0, "norsatecNativeThemeReady"));
    }

    @Test
    public void ipcMessageReachesTheNativeCore() {
        AppHarness app = AppHarness.start();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so each printed line is in the buffer before it is read.
        System.setOut(new PrintStream(captured, true));
        try {
            ((Ipc) app.bridge("ipc")).postMessage("{\"cmd\":\"ping\"}");
            ((Ipc) app.bridge("ipc")).postMessage(null);
        } finally {
            System.setOut(out);
        }
        // Only the ping line is expected, so the null message must print nothing and must not
        // throw.
        assertEquals("[tauri-core stub] ipc from http://tauri.localhost/: {\"cmd\":\"ping\"}\n", captured.toString());
    }
}
