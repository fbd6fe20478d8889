/*
 * Checks the activity shell around the WebView page under Robolectric: Back with no video, the
 * five-hour inactivity shutdown and its 15 s fail-safe, palette checks in setTheme, the keyboard
 * bridge, and RustWebChromeClient's alert, confirm and prompt dialogs. Time is moved forward on
 * the paused main looper, page traffic is read from the recorded scripts, and each dialog's
 * outcome is collected through JsResult objects whose confirm and cancel can both be observed.
 */
package com.norsatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Tauri shell around the page: Back, the inactivity shutdown, runtime themes, the soft keyboard and JS dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The name of the event dispatched to the page on timeout; a substring search for it finds
     * that event in any script.
     */
    private static final String TIMEOUT = "norsatecInactivityTimeout";
    /**
     * A light palette that setTheme is expected to accept; each invalid case below changes one
     * part of it.
     */
    private static final String THEME = "{\"id\":\"paper\",\"scheme\":\"light\",\"palette\":{"
            + "\"background\":\"#FAFAFA\",\"surface\":\"#FFFFFF\",\"raised\":\"#F0F0F0\",\"text\":\"#111111\","
            + "\"muted\":\"#767676\",\"action\":\"#0B5CAD\",\"onAction\":\"#FFFFFF\",\"selected\":\"#DDE8F5\","
            + "\"focus\":\"#0B5CAD\",\"brand\":\"#0B5CAD\",\"border\":\"#CCCCCC\",\"success\":\"#2E7D32\","
            + "\"warning\":\"#B26A00\",\"destructive\":\"#C62828\"}}";

    // Robolectric's ShadowJsResult records cancel() (wasCancelled) instead of running it; confirm runs for real.
    private final List<JsResult> results = new ArrayList<>();
    /**
     * Filled by the ResultReceiver given to each JsResult, so each confirm adds its result once; a
     * result that appears twice was answered twice.
     */
    private final List<JsResult> confirmed = new ArrayList<>();

    /**
     * Records the result in creation order, so answers() reports in that order, and returns it so
     * it can go straight into the chrome client call.
     */
    private <T extends JsResult> T track(T result) {
        results.add(result);
        return result;
    }

    private JsResult result() {
        // confirmed::add is the result's receiver: confirm() calls it with the result itself.
        return track(new JsResult(confirmed::add));
    }

    private JsPromptResult promptResult() {
        return track(new JsPromptResult(confirmed::add));
    }

    /** How each result was answered: "cancel", "ok", the prompt's text, or "" while unanswered. */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (JsResult r : results) {
            // Counts confirm calls plus one if the result was cancelled; anything above 1 fails
            // the test.
            int times = Collections.frequency(confirmed, r) + (shadowOf(r).wasCancelled() ? 1 : 0);
            assertTrue("answered more than once", times <= 1);
            // A cancelled result reports "cancel" first; otherwise an unanswered result gives "",
            // a confirmed prompt gives its string result, and any other confirmed result gives
            // "ok".
            answers.add(shadowOf(r).wasCancelled() ? "cancel" : times == 0 ? ""
                    : r instanceof JsPromptResult ? ((JsPromptResult) r).getStringResult() : "ok");
        }
        return answers;
    }

    private static void pass(Duration time) {
        // Runs every task due within that span of virtual time on the main looper, so hours pass
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void backWithNoVideoSendsGoBackToThePage() {
        AppHarness app = AppHarness.start();
        int mark = app.web.scripts.size();
        // Only ACTION_DOWN is sent, and it must be reported as handled.
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(app.sent(mark, "new KeyboardEvent('keydown'", "key: 'GoBack'", "document.dispatchEvent(e)"));
        // Consumed: the default Back handling (finishing the activity) does not run.
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void fiveIdleHoursAskThePageToCleanUpAndItsAnswerFinishesTheTask() {
        AppHarness app = AppHarness.start();
        // 299 minutes is one minute short of five hours, so no event yet; the next minute reaches
        // 300.
        pass(Duration.ofMinutes(299));
        assertFalse(app.sent(0, TIMEOUT));
        pass(Duration.ofMinutes(1));
        assertTrue(app.sent(0, "window.dispatchEvent(new CustomEvent('norsatecInactivityTimeout'))"));
        assertFalse(app.activity.isFinishing());
        ((MainActivity.AppLifecycleBridge) app.bridge("AppLifecycleBridge")).completeInactivityCleanup();
        // The page's answer goes through the lifecycle bridge, and only after idling is the
        // activity finishing.
        AppHarness.idle();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void withoutAnAnswerTheFailSafeFinishesTheTaskAfterFifteenSeconds() {
        AppHarness app = AppHarness.start();
        pass(Duration.ofHours(5));
        assertTrue(app.sent(0, TIMEOUT));
        // 14 s after the event nothing has happened; at 15 s the activity finishes without any
        // page answer.
        pass(Duration.ofSeconds(14));
        assertFalse(app.activity.isFinishing());
        pass(Duration.ofSeconds(1));
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void pageActivityAndPlaybackOfTheActivePlayerHoldOffTheTimeout() {
        AppHarness app = AppHarness.start();
        pass(Duration.ofHours(4));
        ((MainActivity.AppLifecycleBridge) app.bridge("AppLifecycleBridge")).reportActivity();
        // The report at the 4 h mark restarts the idle count, so 299 more minutes still stay short
        // of the limit.
        pass(Duration.ofMinutes(299));
        assertFalse(app.sent(0, TIMEOUT));

        // ExoPlayer starts and plays: as long as it plays no timeout, and a report from VLC,
        // which is not the active player, cannot end that.
        ExoPlayerBridge exo = app.bridge("ExoPlayerBridge");
        VLCPlayerBridge vlc = app.bridge("VLCPlayerBridge");
        exo.getOnPlayStarted().invoke();
        exo.getOnPlaybackActivityChanged().invoke(true);
        // Only ExoPlayer has started, so VLC's false report must not end its activity.
        vlc.getOnPlaybackActivityChanged().invoke(false);
        pass(Duration.ofHours(8));
        assertFalse(app.sent(0, TIMEOUT));

        // Stopping gives five full idle hours from that moment.
        exo.getOnPlaybackActivityChanged().invoke(false);
        pass(Duration.ofMinutes(299));
        assertFalse(app.sent(0, TIMEOUT));
        // 299 + 2 = 301 minutes after stopping; a check may land up to a minute after the limit,
        // so 300 alone is not enough.
        pass(Duration.ofMinutes(2)); // checked once a minute
        assertTrue(app.sent(0, TIMEOUT));
    }

    @Test
    public void setThemeAppliesAValidPaletteAndRefusesInvalidOnes() {
        AppHarness app = AppHarness.start();
        MainActivity.AppLifecycleBridge bridge = app.bridge("AppLifecycleBridge");
        assertTrue(bridge.setTheme(THEME));
        AppHarness.idle();
        // The new background appears on the WebView, on the window's decor view and on the content
        // view.
        assertEquals(0xFFFAFAFA, app.web.getBackgroundColor());
        assertEquals(0xFFFAFAFA, ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0xFFFAFAFA, ((ColorDrawable) app.content().getBackground()).getColor());
        // The overlay receives the theme too, and its theme value carries the id.
        assertEquals("paper", app.activity.nativeOverlay.getTheme().getValue().id);
        List<NativeLoadingView> loading = new ArrayList<>();
        collect(app.content(), loading);
        assertTrue(loading.size() >= 2); // ExoPlayer's and VLC's loading views
        for (NativeLoadingView view : loading) {
            // Every loading view takes the muted color for its text.
            assertEquals(0xFF767676, view.textView.getCurrentTextColor());
        }
        // Saved: a new start comes back with it.
        assertEquals(0xFFFAFAFA, AppHarness.start().web.getBackgroundColor());

        // Each variant must be refused: a muted color just under the contrast limit, light text on
        // the light background, a changed onAction color, an unknown scheme, a blank id, three-
        // and eight-digit hex, a missing destructive key, a cut-off document, and the valid theme
        // behind 8200 spaces.
        List<String> invalid = Arrays.asList(
                THEME.replace("\"muted\":\"#767676\"", "\"muted\":\"#777777\""), // contrast 4.48 < 4.5
                THEME.replace("\"text\":\"#111111\"", "\"text\":\"#EEEEEE\""),
                THEME.replace("\"onAction\":\"#FFFFFF\"", "\"onAction\":\"#6FA8DC\""),
                THEME.replace("\"light\"", "\"sepia\""),
                THEME.replace("\"paper\"", "\"  \""),
                THEME.replace("\"#CCCCCC\"", "\"#CCC\""),
                THEME.replace("\"#CCCCCC\"", "\"#FFCCCCCC\""),
                THEME.replace(",\"destructive\":\"#C62828\"", ""),
                THEME.substring(0, 40),
                new String(new char[8200]).replace('\0', ' ') + THEME);
        for (String json : invalid) {
            assertFalse(json, bridge.setTheme(json));
        }
        // After all the refusals the earlier palette is still in place.
        AppHarness.idle();
        assertEquals(0xFFFAFAFA, app.web.getBackgroundColor());
    }

    private static void collect(android.view.View view, List<NativeLoadingView> found) {
        // Collects every NativeLoadingView in depth-first order, without looking inside one.
        if (view instanceof NativeLoadingView) {
            found.add((NativeLoadingView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void keyboardBridgeShowsAndHidesTheSoftInput() {
        AppHarness app = AppHarness.start();
        MainActivity.KeyboardBridge keyboard = app.bridge("KeyboardBridge");
        InputMethodManager imm = (InputMethodManager) app.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each call is followed by idle, so any posted work runs before the soft-input state is
        // read.
        keyboard.show();
        AppHarness.idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        keyboard.hide();
        AppHarness.idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void alertConfirmAndPromptAreAnsweredThroughTheirDialogs() {
        AppHarness app = AppHarness.start();
        // The client installed on the WebView, so the calls below go through the app's own dialog
        // code.
        RustWebChromeClient chrome = (RustWebChromeClient) app.web.getWebChromeClient();
        String url = "http://tauri.localhost/";

        // Each handler returns true to claim the dialog; the latest AlertDialog is the one it just
        // showed.
        assertTrue(chrome.onJsAlert(app.webView, url, "Saved", result()));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);

        assertTrue(chrome.onJsConfirm(app.webView, url, "Delete?", result()));
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(app.webView, url, "Delete?", result());
        click(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(chrome.onJsPrompt(app.webView, url, "Name?", "Guest", promptResult()));
        EditText input = AppHarness.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("Guest", input.getText().toString());
        // Surrounding spaces and a newline; the expected answer "Oslo" means the prompt trims
        // them.
        input.setText("  Oslo \n");
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsPrompt(app.webView, url, "Name?", "Guest", promptResult());
        click(DialogInterface.BUTTON_NEGATIVE);

        // One answer per result in creation order: the alert's OK, a confirm's OK and then a
        // Cancel, the trimmed prompt text, and the cancelled prompt.
        assertEquals(Arrays.asList("ok", "ok", "cancel", "Oslo", "cancel"), answers());
    }

    @Test
    public void dismissingAnyDialogCancelsItsResult() {
        AppHarness app = AppHarness.start();
        RustWebChromeClient chrome = (RustWebChromeClient) app.web.getWebChromeClient();
        chrome.onJsAlert(app.webView, null, "a", result());
        // cancel() dismisses the dialog as the Back key would, without pressing any button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        chrome.onJsConfirm(app.webView, null, "c", result());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        chrome.onJsPrompt(app.webView, null, "p", "", promptResult());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHarness.idle();
        // Every dismissed dialog leaves its result cancelled rather than confirmed.
        assertEquals(Arrays.asList("cancel", "cancel", "cancel"), answers());
    }

    private static void click(int which) {
        // Always acts on the newest dialog, so callers must click before they open another.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        AppHarness.idle();
        // A click must also close the dialog.
        assertFalse(dialog.isShowing());
    }
}
