/*
 * Drives ExoPlayerBridge end to end through the same calls the page makes, against a local HTTP
 * server. The server returns a generated silent WAV, or an empty response with any status code
 * under /s/<code>. Each test marks the script count, calls the bridge, and then parses "exoplayer"
 * CustomEvent scripts for event data, stepping Robolectric's main clock until the event appears.
 * Overlay checks walk the visible view tree for the texts it shows, and close() tears the activity
 * down after every test.
 */
package com.norsatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** ExoPlayerBridge as MainActivity registers it, playing a generated WAV served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ExoBridgeTest {
    private static HttpServer server;
    private AppHarness app;
    private ExoPlayerBridge exo;
    private NativeOverlay ov;
    private View video;

    @BeforeClass
    public static void serve() throws Exception {
        // 20 s of mu-law WAV: nothing here decodes it, so no renderer is enabled and the player
        // reaches READY and plays on its own clock, which follows Robolectric's SystemClock.
        int n = 8000 * 20;
        // The buffer is 44 header bytes plus n sample bytes; n = 8000 × 20 = 160000, and at 8000
        // bytes a second that lasts 20 s.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Standard RIFF header: the chunk size 36 + n, a 16-byte fmt chunk, format 7, one channel,
        // 8000 Hz, byte rate 8000, block align 1, 8 bits, then the data size n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 7)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        // The samples are all zero because allocate zero-fills the buffer, and only the header is
        // ever read.
        byte[] wav = b.array();
        // Port 0 lets the OS choose a free port, and url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // "/s/404" answers with status 404 and no body (length -1), which the error tests use
            // to simulate HTTP failures.
            if (path.startsWith("/s/")) {
                ex.sendResponseHeaders(Integer.parseInt(path.substring(3)), -1);
            } else {
                ex.sendResponseHeaders(200, wav.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(wav);
                }
            }
            ex.close();
        });
        server.start();
    }

    @AfterClass
    public static void unserve() {
        server.stop(0);
    }

    @After
    public void close() {
        if (app != null) {
            // Pausing, stopping and destroying the activity releases its players, so no playback
            // or clock work leaks into the next test.
            app.controller.pause().stop().destroy();
            AppHarness.idle();
        }
    }

    private void start() {
        app = AppHarness.start();
        exo = app.bridge("ExoPlayerBridge");
        ov = app.activity.getNativeOverlay();
        // The first content child is the video container, where the tests look for PlayerView and
        // NativeLoadingView and read its visibility.
        video = app.content().getChildAt(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private final String OK = url("/ok.wav");
    private final String RTSP = "rtsp://127.0.0.1:1/live";

    private int mark() {
        // The script count taken now, so later lookups skip everything evaluated before this call.
        return app.web.scripts.size();
    }

    /** Data of each "exoplayer" event of that name sent since mark. */
    private List<JSONObject> events(int mark, String name) throws Exception {
        // An event script holds this head followed by the JSON data and " } }))"; for example,
        // ...data: {"title":"Movie"} })) gives {"title":"Movie"}.
        String head = "new CustomEvent(\"exoplayer\", { detail: { event: \"" + name + "\", data: ";
        List<JSONObject> out = new ArrayList<>();
        for (String s : app.scriptsSince(mark)) {
            int i = s.indexOf(head);
            if (i >= 0) {
                out.add(new JSONObject(s.substring(i + head.length(), s.lastIndexOf(" } }))"))));
            }
        }
        return out;
    }

    /** Waits (moving the clock by step ms a round) for the event and returns its latest data. */
    private JSONObject await(int mark, String name, long step) throws Exception {
        // With step 0, each round only runs tasks that are already due; a positive step also
        // advances the clock for timed work.
        assertTrue(name + " never sent", until(() -> !events(mark, name).isEmpty(), step));
        List<JSONObject> all = events(mark, name);
        return all.get(all.size() - 1);
    }

    private JSONObject await(int mark, String name) throws Exception {
        return await(mark, name, 0);
    }

    private static boolean until(Callable<Boolean> condition, long step) throws Exception {
        // The limit is 15 s of wall-clock time, and the 10 ms sleep lets the player's own threads
        // make progress between rounds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private void key(int code) {
        // Only a key-down event is sent, and it goes through the activity, so MainActivity's key
        // routing decides where it lands.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        AppHarness.idle();
    }

    /** Views on screen, and the texts they show. */
    private static List<View> visible(View v, List<View> out) {
        // A hidden or gone view hides its whole subtree, even children that are themselves marked
        // VISIBLE.
        if (v.getVisibility() == View.VISIBLE) {
            out.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                visible(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    private List<String> shown() {
        List<String> out = new ArrayList<>();
        for (View v : visible(app.content(), new ArrayList<>())) {
            if (v instanceof TextView) {
                out.add(((TextView) v).getText().toString());
            }
        }
        return out;
    }

    private static void state(JSONObject s, int focused, int active, int featured) throws Exception {
        // Comparing one "focused/active/featured" string shows all three values when the assertion
        // fails.
        assertEquals(focused + "/" + active + "/" + featured, s.getInt("focusedSlotIndex") + "/"
                + s.getInt("activeSlotCount") + "/" + s.getInt("featuredSlotIndex"));
    }

    /** requestId of the latest picker request MainActivity sent the page for that step. */
    private long pickerRequest(String step) {
        // Searches every script since the start, and the last match wins, so a repeated step gives
        // its newest requestId, or -1 if none was sent.
        Matcher m = Pattern.compile("step: '" + step + "',\\s*requestId: (\\d+)").matcher(String.join("", app.scriptsSince(0)));
        long id = -1;
        while (m.find()) {
            id = Long.parseLong(m.group(1));
        }
        return id;
    }

    // ---- one test per job ----

    @Test
    public void initializeAtStartMakesThePlayerAvailable() {
        start();
        assertTrue(exo.isAvailable());
        assertTrue(AppHarness.find(video, androidx.media3.ui.PlayerView.class) != null);
        assertEquals(View.GONE, AppHarness.find(video, NativeLoadingView.class).getVisibility());
    }

    @Test
    public void playReachesReadyAndShowsLoadingOverlay() throws Exception {
        start();
        exo.play(OK, "Movie");
        JSONObject started = await(0, "onPlaybackStarted");
        assertEquals("Movie", started.getString("title"));
        assertEquals(0, started.getInt("slotIndex"));
        await(0, "onReady");
        assertTrue(until(exo::isPlaying, 0));
        assertEquals(View.VISIBLE, video.getVisibility());
        // The loading overlay shows its status line and the title together while the stream
        // prepares.
        assertTrue(shown().containsAll(List.of("Loading stream...", "Movie")));
    }

    @Test
    public void thePageReadsPositionDurationAndPlayingFromItsBridgeThread() throws Exception {
        start();
        exo.play(OK, "Movie");
        assertTrue(until(exo::isPlaying, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Reading on a separate thread mirrors the page's JavaScript bridge thread, so the getters
        // must answer off the main thread.
        FutureTask<String> page = new FutureTask<>(() -> exo.isPlaying() + " " + exo.getCurrentPosition() + " " + exo.getDuration());
        new Thread(page).start();
        assertTrue(until(page::isDone, 0));
        // Duration is the WAV's 20 s, and the position must match the one read here afterwards.
        assertEquals("true " + exo.getCurrentPosition() + " 20000", page.get());
        assertTrue(exo.getCurrentPosition() >= 3000);
    }

    @Test
    public void playWithContextReportsPlaylistStreamAndProfile() throws Exception {
        start();
        exo.playWithContext(OK, "News", "pl-1", 42, " Stable-1080P ");
        JSONObject started = await(0, "onPlaybackStarted");
        assertEquals("pl-1", started.getString("playlistId"));
        assertEquals(42, started.getInt("streamId"));
        // The profile is trimmed and lowercased: " Stable-1080P " becomes "stable-1080p".
        assertEquals("stable-1080p", started.getString("qualityProfile"));
        await(0, "onReady");
    }

    @Test
    public void playLiveAttemptTagsEventsAndShowsLoadingStatus() throws Exception {
        start();
        exo.playLiveAttempt(OK, "Live", "pl", 4, "auto", " ");
        exo.playLiveAttempt(OK, "Live", "pl", 4, "auto", "x".repeat(129));
        AppHarness.idle();
        // A blank attempt id and one of 129 characters are both refused before any playback
        // starts.
        assertTrue(events(0, "onPlaybackStarted").isEmpty());

        exo.playLiveAttempt(OK, "Live", "pl", 4, "data-saver-480p", "a1");
        JSONObject started = await(0, "onPlaybackStarted");
        assertEquals("a1", started.getString("attemptId"));
        assertEquals("data-saver-480p", started.getString("qualityProfile"));
        exo.setLiveLoadingStatus("a1", 2, 5);
        AppHarness.idle();
        // A valid status for the current attempt replaces "Loading stream..." with the attempt
        // counter.
        assertTrue(shown().containsAll(List.of("Switching source (2/5)...", "Live")));
        JSONObject ready = await(0, "onReady");
        assertEquals("a1", ready.getString("attemptId"));
        assertTrue(ready.getBoolean("playWhenReady"));
    }

    @Test
    public void httpNotFoundGivesOnErrorWithHttpCode() throws Exception {
        start();
        exo.play(url("/s/404"), "Gone");
        // Stepping 250 ms a round lets the player's timed work run until the HTTP failure reaches
        // it.
        JSONObject error = await(0, "onError", 250);
        assertEquals(404, error.getInt("httpCode"));
        // HTTP 404 is reported as NOT_FOUND, and the failed playback also stops and hides the
        // video.
        assertEquals("NOT_FOUND", error.getString("debridError"));
        assertFalse(events(0, "onStopped").isEmpty());
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void rtspUrlEndsInOnError() throws Exception {
        start();
        exo.play(RTSP, "Cam");
        JSONObject error = await(0, "onError");
        assertEquals("PLAYBACK_ERROR", error.getString("debridError"));
        assertFalse(events(0, "onStopped").isEmpty());
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        start();
        exo.stop();
        AppHarness.idle();
        // Stopping when nothing is playing sends no onStopped event.
        assertTrue(events(0, "onStopped").isEmpty());
        exo.play(OK, "P");
        assertTrue(until(exo::isPlaying, 0));
        int m = mark();
        exo.pause();
        await(m, "onPaused");
        assertFalse(exo.isPlaying());
        exo.resume();
        await(m, "onResumed");
        assertTrue(exo.isPlaying());
        exo.stop();
        await(m, "onStopped");
        // After a stop the layout resets to one slot with focus on slot 0 and no featured slot.
        state(await(m, "onMultiviewState"), 0, 1, -1);
        assertFalse(exo.isPlaying());
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void multiviewSlotsPromoteMoveAndRemove() throws Exception {
        start();
        exo.configureOverlay(false, true, false, "live");
        exo.playWithContext(OK, "A", "pA", 1, "auto");
        AppHarness.idle();
        int m = mark();
        // Adding slot 1 moves focus to the new slot and raises the count to two.
        exo.playInSlot(1, OK, "B", "pB", 2);
        state(await(m, "onMultiviewState"), 1, 2, -1);
        assertEquals(1, await(m, "onPlaybackStarted").getInt("slotIndex"));
        m = mark();
        exo.playInSlotWithProfile(-1, OK, "C", "pC", 3, "auto");
        state(await(m, "onMultiviewState"), 2, 3, 0);
        JSONObject started = await(m, "onPlaybackStarted");
        assertEquals(2, started.getInt("slotIndex"));
        // Slot -1 takes the next free slot, 2, and there "auto" is reported as balanced-720p.
        assertEquals("balanced-720p", started.getString("qualityProfile"));
        ov.showMenu();
        // The menu names the focused screen one-based, so slot 2 appears as "Screen 3".
        assertTrue(shown().containsAll(List.of("Screen 3 · C", "Remove screen", "Make large")));
        ov.hideMenu();

        m = mark();
        app.activity.onMakeLarge(2);
        // Making slot 2 large sets it as featured while focus stays on it, and its menu then drops
        // "Make large".
        state(await(m, "onMultiviewState"), 2, 3, 2);
        ov.showMenu();
        assertFalse(shown().contains("Make large"));
        ov.hideMenu();
        // Layout order is now 2 (large), 1 (top right), 0 (bottom right).
        m = mark();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        state(await(m, "onMultiviewState"), 1, 3, 2);
        m = mark();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        state(await(m, "onMultiviewState"), 0, 3, 2);
        m = mark();
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Up from slot 0, bottom right, reaches slot 1, top right, and the menu offers "Make
        // large" again because 1 is not featured.
        state(await(m, "onMultiviewState"), 1, 3, 2);
        ov.showMenu();
        assertTrue(shown().contains("Make large"));
        ov.hideMenu();

        m = mark();
        exo.removeSlot(1);
        // Removing a slot clears the featured slot, and focus on a remaining slot stays where it
        // was.
        state(await(m, "onMultiviewState"), 2, 2, -1);
        m = mark();
        exo.removeSlot(2);
        state(await(m, "onMultiviewState"), 0, 1, -1);
        ov.showMenu();
        assertFalse(shown().contains("Remove screen"));
        m = mark();
        exo.removeSlot(0);
        AppHarness.idle();
        // Removing the only remaining slot sends nothing, and playback continues.
        assertTrue(app.scriptsSince(m).isEmpty());
        assertTrue(until(exo::isPlaying, 0));
    }

    @Test
    public void pickerDataReachesTheOverlay() throws Exception {
        start();
        exo.configureOverlay(false, true, false, "live");
        AppHarness.idle();
        ov.handleKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER); // menu
        ov.handleKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER); // Channels
        // Entries with a blank id are dropped, and ownerSlotIndex 0 is shown as "Screen 1".
        exo.setPickerData("[{\"id\":\"p1\",\"name\":\"One\"},{\"id\":\" \",\"name\":\"Blank\"},"
                + "{\"id\":\"p2\",\"name\":\"Two\",\"ownerSlotIndex\":0}]", "playlist", pickerRequest("playlist"));
        assertTrue(until(() -> shown().containsAll(List.of("One", "Two", "Screen 1")), 0));
        assertFalse(shown().contains("Blank"));
        ov.handleKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER); // Two, the playlist of this screen
        exo.setPickerData("[{\"categoryName\":\"NoId\"},{\"categoryId\":\"c1\",\"categoryName\":\"Sport\"}]",
                "category", pickerRequest("category"));
        assertTrue(until(() -> shown().contains("Sport"), 0));
        assertFalse(shown().contains("NoId"));
        long channels = pickerRequest("channel");
        // The channel request carries the chosen playlist and category.
        assertTrue(app.sent(0, "step: 'channel'", "playlistId: 'p2'", "categoryId: 'c1'"));
        exo.setPickerChannels("[{\"streamId\":0,\"name\":\"Zero\"},"
                + "{\"streamId\":5,\"name\":\"Five\",\"epgTitle\":null,\"group\":\"Kids\"}]", channels);
        assertTrue(until(() -> shown().containsAll(List.of("Five", "Kids")), 0));
        // A channel with streamId 0 is left out of the list.
        assertFalse(shown().contains("Zero"));

        int m = mark();
        exo.setPickerChannels("[{", channels);
        exo.setPickerData("[]", "bogus", channels);
        assertTrue(until(() -> ShadowLog.getLogsForTag("ExoPlayerBridge").stream()
                .anyMatch(l -> l.msg.contains("Error parsing channels")), 0));
        assertTrue(shown().contains("Five"));
        // Malformed channel JSON and an unknown step are logged only; the list stays and no script
        // is sent.
        assertTrue(app.scriptsSince(m).isEmpty());
        exo.setPickerError("channel", "Provider offline", channels);
        AppHarness.idle();
        assertTrue(shown().contains("Provider offline"));
        // An error for the step replaces the channel list with its message.
        assertFalse(shown().contains("Five"));
    }

    @Test
    public void overlaySettingsReachTheOverlay() {
        start();
        exo.configureOverlay(true, true, false, "live");
        exo.setPickerOpacity(40);
        AppHarness.idle();
        ov.showMenu();
        assertTrue(shown().containsAll(List.of("Channels", "Add favourite", "Exit")));
        exo.setFavoriteState(true);
        AppHarness.idle();
        assertTrue(shown().contains("Remove favourite"));
        ov.handleKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER); // Channels opens the picker
        View title = visible(app.content(), new ArrayList<>()).stream()
                .filter(v -> v instanceof TextView && "Choose playlist".contentEquals(((TextView) v).getText())).findFirst().get();
        // An opacity of 40 % becomes an alpha of 40 × 255 / 100 = 102, the top byte of the panel's
        // ARGB color.
        assertEquals(40 * 255 / 100, ((ColorDrawable) ((View) title.getParent()).getBackground()).getColor() >>> 24);
        ov.handleKeyEvent(KeyEvent.KEYCODE_BACK);
        exo.setAvailablePlaylistCount(0);
        AppHarness.idle();
        ov.showMenu();
        // With zero playlists available the menu drops "Channels".
        assertFalse(shown().contains("Channels"));
    }

    @Test
    public void progressUpdatesOnlyWhileVodMenuVisible() throws Exception {
        start();
        exo.configureOverlay(false, false, false, "vod");
        exo.play(OK, "Film");
        await(0, "onReady");
        assertTrue(until(exo::isPlaying, 0));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown().containsAll(List.of("0:00", "0:20", "Pause")));
        // Moving the clock 100 ms a round lets the visible progress reach 0:01.
        assertTrue(until(() -> shown().contains("0:01"), 100));
        key(KeyEvent.KEYCODE_BACK); // hides the menu
        assertFalse(ov.isMenuOpen());
        exo.pause();
        // While the menu is hidden, the pause and 1.5 s of clock produce no visible progress
        // update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Reopened before any new update runs: it still shows the last state it was sent.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(shown().contains("Pause"));
        AppHarness.idle();
        // Once the queued update runs, the button shows "Play" for the paused player.
        assertTrue(shown().contains("Play"));
    }

    // ---- rules and error paths ----

    @Test
    public void liveAttemptStatusAndErrorRules() throws Exception {
        start();
        exo.playLiveAttempt(OK, "Live", "pl", 4, "auto", "a1");
        AppHarness.idle();
        exo.setLiveLoadingStatus("a2", 3, 5); // another attempt
        exo.setLiveLoadingStatus("a1", 0, 5);
        exo.setLiveLoadingStatus("a1", 6, 5);
        AppHarness.idle();
        // A status for another attempt, or with 0 or 6 of 5, is ignored, so the default text
        // remains.
        assertTrue(shown().contains("Loading stream..."));
        exo.setLiveLoadingStatus("a1", 5, 5);
        AppHarness.idle();
        // 5 of 5 is still accepted, so the upper bound is inclusive.
        assertTrue(shown().contains("Switching source (5/5)..."));

        int m = mark();
        exo.playLiveAttempt(url("/s/401"), "Live", "pl", 4, "auto", "a2");
        JSONObject error = await(m, "onError", 250);
        assertEquals("a2", error.getString("attemptId"));
        assertEquals("Live source playback failed", error.getString("error"));
        assertEquals(401, error.getInt("httpCode"));
        // A live attempt's failure carries its attempt id, a fixed message and the HTTP code, but
        // no debridError.
        assertFalse(error.has("debridError"));
    }

    @Test
    public void plainPlayRules() throws Exception {
        start();
        // A second play of the URL still preparing is dropped.
        exo.play(OK, "A");
        exo.play(OK, "A");
        await(0, "onReady");
        assertEquals(1, events(0, "onPlaybackStarted").size());
        int m = mark();
        exo.playWithContext(url("/s/503"), "B", "", 0, "foo");
        // An empty playlist id, stream 0 and the unknown profile "foo" still play, and the profile
        // is reported as "auto".
        assertEquals("auto", await(m, "onPlaybackStarted").getString("qualityProfile"));
        JSONObject error = await(m, "onError", 250);
        // HTTP 503 is reported as SERVER_ERROR.
        assertEquals("SERVER_ERROR", error.getString("debridError"));
        assertEquals(503, error.getInt("httpCode"));
    }

    @Test
    public void multiviewSlotRules() throws Exception {
        start();
        // A free-slot request while the primary player is idle plays on slot 0.
        exo.playInSlot(-1, OK, "A", "pA", 1);
        AppHarness.idle();
        assertEquals(0, await(0, "onPlaybackStarted").getInt("slotIndex"));
        exo.playInSlot(-1, OK, "B", "pB", 2);
        AppHarness.idle();
        // A playlist already playing moves to its slot; the same stream there is a no-op.
        int m = mark();
        exo.playInSlot(3, OK, "B", "pB", 2);
        AppHarness.idle();
        // Asking slot 3 for the stream pB already plays sends no new start event.
        assertTrue(events(m, "onPlaybackStarted").isEmpty());
        exo.playInSlot(3, OK, "B5", "pB", 5);
        // A new stream for playlist pB starts in slot 1, where pB already plays, not in the
        // requested slot 3.
        assertEquals(1, await(m, "onPlaybackStarted").getInt("slotIndex"));
        // A failing slot leaves the layout, and takes its focus and audio with it.
        m = mark();
        exo.playInSlot(2, RTSP, "R", "pR", 9);
        assertEquals(2, await(m, "onError").getInt("slotIndex"));
        JSONObject s = await(m, "onMultiviewState");
        state(s, 0, 2, -1);
        // After slot 2 fails, two slots remain, and focus and audio are on slot 0.
        assertEquals(0, s.getInt("audibleSlotIndex"));
        // The primary failing while a slot plays keeps the screen, and hands focus and audio on.
        m = mark();
        exo.playWithContext(RTSP, "R0", "pZ", 8, "auto");
        await(m, "onError");
        assertTrue(events(m, "onStopped").isEmpty());
        assertEquals(View.VISIBLE, video.getVisibility());
        s = await(m, "onMultiviewState");
        // After the primary fails, one slot remains, and focus and audio pass to slot 1.
        state(s, 1, 1, -1);
        assertEquals(1, s.getInt("audibleSlotIndex"));
        // With all four slots busy a free-slot request is refused.
        for (int slot = 0; slot < 4; slot++) {
            exo.playInSlot(slot, OK, "S" + slot, "q" + slot, 10 + slot);
            AppHarness.idle();
        }
        m = mark();
        exo.playInSlot(-1, OK, "E", "pE", 20);
        // Once slots 0 to 3 are all taken, a free-slot request ends in an error, not a
        // replacement.
        assertEquals("No multiview slot available", await(m, "onError").getString("error"));
    }
}
