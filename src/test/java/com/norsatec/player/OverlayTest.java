/*
 * Drives the app's native player overlay end to end under Robolectric. Each test starts the app
 * through AppHarness, plays media from a local HTTP server created before each test, and sends
 * D-pad and Back keys through the activity's dispatchKeyEvent as a remote would. Results are read
 * two ways: the view tree is searched for shown text or for the selected menu tile, and the
 * scripts the WebView evaluated are checked for messages to the page, counted from a mark taken
 * just before the action. The last test calls OverlayNavigation.move directly to pin down its
 * direction filter and its scoring.
 */
package com.norsatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsatec.player.OverlayNavigation.Direction;
import com.norsatec.player.OverlayNavigation.Point;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native overlay as MainActivity wires it: keys through dispatchKeyEvent, data through the bridges. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * Recreated for every test by serveMedia and stopped by stopServer, so each test gets its own
     * free port.
     */
    private HttpServer server;
    /**
     * Assigned by each test that starts the app; press, shown and focusedTile read it, so a test
     * must set it before calling them.
     */
    private AppHarness app;

    @Before
    public void serveMedia() throws Exception {
        // Two seconds of 8 kHz mono PCM: ExoPlayer parses it, the LibVLC stand-in only needs the 2xx.
        int bytes = 8000 * 2 * 2;
        // The canonical WAV header is 44 bytes, and every multi-byte field in it is little-endian,
        // hence the byte order.
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: the RIFF size (36 header bytes after it plus the data), a
        // 16-byte fmt chunk, format 1 (PCM), 1 channel, 8000 Hz, a byte rate of 16000 (8000 × 2),
        // block align 2, 16 bits per sample, then the data chunk with its 32000-byte length.
        wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(bytes);
        byte[] body = wav.array();
        // Port 0 asks the system for any free port; url reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler ignores the path, so every request gets the same WAV with status 200
        // whatever file name a test uses.
        server.createContext("/", exchange -> {
            // The exact body length is declared up front, so the response goes out with a fixed
            // Content-Length rather than chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends a full press, down then up, through the activity just as a remote key would arrive,
     * then calls AppHarness.idle so the test inspects the state after both events.
     */
    private void press(int keyCode) {
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        AppHarness.idle();
    }

    /**
     * Runs the paused main looper forward by ms of virtual time and executes any task due in that
     * window; the timing tests use it to step through repeat ticks and auto-hide delays.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly and that isShown,
     * meaning it and every ancestor are visible; returns null when nothing matches, so hidden
     * views with the same label don't count.
     */
    private TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * True when any shown TextView in the activity content reads exactly text.
     */
    private boolean shown(String text) {
        return find(app.content(), text) != null;
    }

    /** The label of the menu tile that has focus, or null when none has (or the menu is hidden). */
    private String focusedTile() {
        return focusedTile(app.content());
    }

    /**
     * Same depth-first walk as find, but it matches a shown MenuTile that has isSelected set; the
     * first such tile in child order wins.
     */
    private static String focusedTile(View view) {
        if (view instanceof NativeOverlay.MenuTile && view.isShown() && view.isSelected()) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = focusedTile(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The requestId of the latest picker request for the step, as the page reads it from the event. */
    private long requestId(int mark, String step) {
        // Stays -1 when no script since the mark mentions the step; a later matching script
        // overwrites an earlier id, so the latest request wins.
        long id = -1;
        for (String script : app.scriptsSince(mark)) {
            // find takes only the first requestId in each script.
            Matcher m = Pattern.compile("requestId: (\\d+)").matcher(script);
            if (script.contains("step: '" + step + "'") && m.find()) id = Long.parseLong(m.group(1));
        }
        return id;
    }

    /**
     * Gives minutes and zero-padded seconds with no hour field; for example 95_000 ms becomes
     * "1:35" and 3_050_000 ms becomes "50:50".
     */
    private static String clock(long ms) {
        return String.format("%d:%02d", ms / 60_000, ms / 1000 % 60);
    }

    /**
     * Starts the app, configures VLC's overlay with the given mode before play, then plays the
     * fixed movie URL and idles; tests that need the bridge afterwards use the return value.
     */
    private VLCPlayerBridge playVlc(String mode) {
        app = AppHarness.start();
        VLCPlayerBridge vlc = app.bridge("VLCPlayerBridge");
        vlc.configureOverlay(false, true, false, mode);
        vlc.play(url("/movie.mkv"), "Movie", "movie.mkv", "off");
        AppHarness.idle();
        return vlc;
    }

    @Test
    public void vodSpeedTileReachesThePage() {
        playVlc("vod");
        // The size of the scripts list before the first key press; the checks after it use this
        // mark.
        int mark = app.web.scripts.size();
        press(KeyEvent.KEYCODE_DPAD_DOWN); // opens the menu on the progress row
        // From the progress row, Down reaches the tile row, and two Rights move along it to the
        // speed tile.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Speed 1x", focusedTile());
        // Center steps the speed from 1x to 1.25x: the page gets the new speed, and the tile
        // relabels while it keeps focus.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.sent(mark, "'nativeOverlay'", "action: 'setPlaybackSpeed', speed: 1.25"));
        assertEquals("Speed 1.25x", focusedTile());
    }

    @Test
    public void channelPickerWalksPlaylistCategoryChannelAndDropsStaleAnswers() throws Exception {
        app = AppHarness.start();
        ExoPlayerBridge exo = app.bridge("ExoPlayerBridge");
        exo.play(url("/live.wav"), "News 24");
        exo.configureOverlay(false, true, false, "live");
        AppHarness.idle();
        int mark = app.web.scripts.size();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Channels", focusedTile());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.sent(mark, "'nativeOverlay'", "action: 'requestPickerData'", "step: 'playlist'",
                "targetSlotIndex: 0", "pickerIntent: 'replace'"));
        // The id of the latest playlist request since the mark; both answers below are matched
        // against it.
        long playlists = requestId(mark, "playlist");
        // An answer to an older request would select its only playlist at once if it were kept.
        exo.setPickerPlaylists("[{\"id\":\"old\",\"name\":\"Old\"}]", playlists - 1);
        // The current answer has two playlists, and the second one is marked default.
        exo.setPickerPlaylists("[{\"id\":\"p1\",\"name\":\"Sports\"},{\"id\":\"p2\",\"name\":\"Movies\",\"isDefault\":true}]",
                playlists);
        // Waits up to 5000 ms, because the picker rows appear only after the answer is handled.
        assertTrue(AppHarness.await(() -> shown("Sports") && shown("Movies"), 5000));
        press(KeyEvent.KEYCODE_DPAD_CENTER); // focus starts on the default playlist
        // Choosing playlist p2 sends a category request for it.
        assertTrue(app.sent(mark, "step: 'category'", "playlistId: 'p2'"));
        exo.setPickerCategories("[{\"categoryId\":\"c1\",\"categoryName\":\"Kids\"},{\"categoryId\":\"c2\",\"categoryName\":\"Docs\"}]",
                requestId(mark, "category"));
        // No key is pressed between the categories answer and this check, so the test expects the
        // channel request for c1, the first category, to follow by itself.
        assertTrue(AppHarness.await(() -> app.sent(mark, "step: 'channel'", "playlistId: 'p2'", "categoryId: 'c1'"), 5000));
        exo.setPickerChannels("[{\"streamId\":11,\"name\":\"One\"},{\"streamId\":12,\"name\":\"Two\",\"isPlaying\":true}]",
                requestId(mark, "channel"));
        // '● Playing' marks channel 12, the one with isPlaying set.
        assertTrue(AppHarness.await(() -> shown("One") && shown("● Playing"), 5000));
        press(KeyEvent.KEYCODE_DPAD_UP); // from the playing channel to the one above
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The selection repeats the playlist, the category and the slot and intent from the first
        // request.
        assertTrue(app.sent(mark, "action: 'channelSelected'", "playlistId: 'p2'", "categoryId: 'c1'", "streamId: 11",
                "channelName: 'One'", "targetSlotIndex: 0", "pickerIntent: 'replace'"));
        // Selecting a channel closes the picker, so its rows are no longer shown.
        assertFalse(shown("One"));
        // The stale 'old' playlist never reached the page in any message.
        assertFalse(app.sent(mark, "'old'"));
    }

    @Test
    public void nextEpisodePromptPlaysOrCancels() {
        // Series mode with a next-episode prompt: the first round plays the next episode, the
        // second round cancels it.
        VLCPlayerBridge vlc = playVlc("series");
        int mark = app.web.scripts.size();
        vlc.showNextEpisode("Episode 2");
        AppHarness.idle();
        // The prompt shows a heading and the episode title.
        assertTrue(shown("Up next") && shown("Episode 2"));
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.sent(mark, "'nativeOverlay'", "action: 'playNextEpisode'"));
        // Choosing play removes the prompt.
        assertFalse(shown("Episode 2"));

        // A fresh mark, so the play message from the first round can't satisfy the checks below.
        int again = app.web.scripts.size();
        vlc.showNextEpisode("Episode 2");
        AppHarness.idle();
        // Right moves focus from the play button to cancel.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.sent(again, "action: 'cancelNextEpisode'"));
        assertFalse(app.sent(again, "playNextEpisode"));
        assertFalse(shown("Episode 2"));
    }

    @Test
    public void heldRightSeeksVlcOnTheProgressRowOrTheSeekBar() throws Exception {
        VLCPlayerBridge vlc = playVlc("vod");
        advance(50); // the container is laid out, then its surface is created
        // The duration check waits up to 5000 ms; 3_600_000 ms is the "1:00:00" shown below.
        ShownSurfaceView.created(vlc.surfaceView);
        assertTrue(AppHarness.await(() -> vlc.getDuration() == 3_600_000L, 5000));
        // The seek targets below are computed from this position.
        long start = vlc.getCurrentPosition();

        // VOD: the menu opens on the progress row, which shows the target while the key is held.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        advance(600); // +30 s at once, then +10 s at each 250 ms tick
        // The held key went to the progress row, not to the floating seek bar.
        assertTrue(app.activity.getNativeOverlay().isVodProgressRowFocused());
        // 30 s on the first down, plus one tick at 250 ms and one at 500 ms, gives +50 s. The row
        // shows that target and the duration as separate texts, not in the bar's "x / 1:00:00"
        // form.
        assertTrue(shown(clock(start + 50_000)) && shown("1:00:00"));
        assertFalse(shown(clock(start + 50_000) + " / 1:00:00"));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHarness.idle();
        // The division truncates, so 50 still passes with up to 999 ms of extra playback.
        assertEquals(50, (vlc.getCurrentPosition() - start) / 1000); // VLC rests on the target
        advance(7_900); // the menu stayed while the key was held; its 8 s auto-hide restarts on release
        // The overlay is still open 7.9 s after release.
        assertTrue(app.activity.getNativeOverlay().isMenuOpen());
        // 7_900 + 200 = 8_100 ms after release, just past the 8 s auto-hide.
        advance(200);
        assertFalse(app.activity.getNativeOverlay().isVisible());

        // Live: no progress row, so the floating seek bar shows and hides two seconds after release.
        vlc.configureOverlay(false, false, false, "live");
        AppHarness.idle();
        long position = vlc.getCurrentPosition();
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHarness.idle();
        // The first down alone jumps +30 s; the bar joins position and duration with " / ".
        String bar = clock(position + 30_000) + " / 1:00:00";
        assertTrue(bar, shown(bar));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // 1_900 ms after release the bar is still up; by 2_100 ms it has gone.
        advance(1_900);
        assertTrue(shown(bar));
        advance(200);
        assertFalse(shown(bar));
    }

    @Test
    public void multiviewMakeLargeAndRemoveScreen() throws Exception {
        app = AppHarness.start();
        ExoPlayerBridge exo = app.bridge("ExoPlayerBridge");
        // Slots 1 to 3 get playlist ids p1 to p3 and stream ids 11 to 13; slot 3 starts last.
        for (int slot = 1; slot <= 3; slot++) {
            exo.playInSlot(slot, url("/slot" + slot + ".wav"), "Channel " + slot, "p" + slot, 10 + slot);
        }
        exo.configureOverlay(false, false, false, "live");
        AppHarness.idle();
        int mark = app.web.scripts.size();
        press(KeyEvent.KEYCODE_DPAD_DOWN); // multiview: Down opens the menu for the focused (last started) slot
        // In multiview the menu opens on Remove screen, with Make large one step to the right.
        assertEquals("Remove screen", focusedTile());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Make large", focusedTile());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The multiview state now reports slot 3 as both the focused and the featured slot.
        assertTrue(app.sent(mark, "onMultiviewState", "\"focusedSlotIndex\":3", "\"featuredSlotIndex\":3"));
        assertFalse(shown("Make large")); // slot 3 is the large one now

        // Left brings focus back to Remove screen.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Remove screen", focusedTile());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(app.sent(mark, "'nativeOverlay'", "action: 'removeScreen', targetSlotIndex: 3"));
        // Removing slot 3 leaves two active slots.
        assertTrue(app.sent(mark, "onMultiviewState", "\"activeSlotCount\":2"));
    }

    @Test
    public void menuKeysMoveFocusAndBackClosesTheMenuOnly() {
        app = AppHarness.start();
        VLCPlayerBridge vlc = app.bridge("VLCPlayerBridge");
        // In movie mode only Speed and Exit lie to the right of the play/pause tile, in that
        // order.
        vlc.configureOverlay(false, false, false, "movie");
        vlc.play(url("/movie.mkv"), "Movie", "movie.mkv", "off");
        AppHarness.idle();
        NativeOverlay overlay = app.activity.getNativeOverlay();
        int mark = app.web.scripts.size();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(overlay.isVodProgressRowFocused());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(focusedTile().matches("Play|Pause")); // the play/pause tile
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Speed 1x", focusedTile());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Exit", focusedTile());
        press(KeyEvent.KEYCODE_DPAD_RIGHT); // nothing further right: focus stays
        assertEquals("Exit", focusedTile());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(overlay.isVodProgressRowFocused());
        press(KeyEvent.KEYCODE_DPAD_DOWN); // the nearest tile below the row, not the last one left
        assertTrue(focusedTile().matches("Play|Pause")); // the play/pause tile

        // The first Back only hides the overlay; no onStopped reaches the page.
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(overlay.isVisible());
        assertFalse(app.sent(mark, "onStopped"));
        press(KeyEvent.KEYCODE_BACK); // with the menu closed, Back stops playback
        assertTrue(app.sent(mark, "onStopped"));
    }

    @Test
    public void moveKeepsTheSideAndScoresSidewaysOffsetDouble() {
        Point origin = new Point(0, 0);
        // Each direction keeps only its own side.
        java.util.List<Point> cross = Arrays.asList(origin, new Point(-1, 0), new Point(1, 0), new Point(0, -1), new Point(0, 1));
        // Indexes 1 to 4 sit one step left, right, up and down of the origin at index 0; y grows
        // downward, as in screen coordinates.
        assertEquals(Integer.valueOf(1), OverlayNavigation.move(Direction.LEFT, 0, cross));
        assertEquals(Integer.valueOf(2), OverlayNavigation.move(Direction.RIGHT, 0, cross));
        assertEquals(Integer.valueOf(3), OverlayNavigation.move(Direction.UP, 0, cross));
        assertEquals(Integer.valueOf(4), OverlayNavigation.move(Direction.DOWN, 0, cross));
        // Nothing on that side (a point level on the moving axis does not count): null.
        assertNull(OverlayNavigation.move(Direction.RIGHT, 0, Arrays.asList(origin, new Point(0, 5), new Point(-2, 0))));
        assertNull(OverlayNavigation.move(Direction.UP, 0, Arrays.asList(origin)));
        // The origin may sit anywhere in the list.
        assertEquals(Integer.valueOf(0), OverlayNavigation.move(Direction.LEFT, 1, Arrays.asList(new Point(-3, 0), origin)));
        // Sideways offset counts twice: 1 + 2*0.9 beats 3 straight ahead, 1 + 2*1.1 does not.
        assertEquals(Integer.valueOf(2), OverlayNavigation.move(Direction.RIGHT, 0,
                Arrays.asList(origin, new Point(3, 0), new Point(1, 0.9))));
        // Traced: (3,0) scores 3 + 0 = 3 and (1,1.1) scores 1 + 2.2 = 3.2, so index 1 wins.
        assertEquals(Integer.valueOf(1), OverlayNavigation.move(Direction.RIGHT, 0,
                Arrays.asList(origin, new Point(3, 0), new Point(1, 1.1))));
        // Equal axis + sideways scores: the shorter straight line wins; a full tie keeps the first.
        assertEquals(Integer.valueOf(2), OverlayNavigation.move(Direction.DOWN, 0,
                Arrays.asList(origin, new Point(0, 2), new Point(0.5, 1))));
        // Above, (0,2) scores 2 and (0.5,1) scores 1 + 2×0.5 = 2, but its straight line is about
        // 1.12 against 2, so index 2 wins; here (-1,1) and (1,1) both score 3 with equal lines,
        // and the first one, index 1, is kept.
        assertEquals(Integer.valueOf(1), OverlayNavigation.move(Direction.DOWN, 0,
                Arrays.asList(origin, new Point(-1, 1), new Point(1, 1))));
    }
}
