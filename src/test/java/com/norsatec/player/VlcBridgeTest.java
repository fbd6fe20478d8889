/*
 * Robolectric tests that drive VLCPlayerBridge through AppHarness, with a local HttpServer
 * standing in for media URLs, a 404 path, a path that stalls, and the subtitle proxy. Most tests
 * start playback through play(), which records how many scripts the page has received so far;
 * event() and awaitEvent() then look only at scripts sent after that mark. Delayed main-thread
 * work, such as watchdogs, held-key ticks and stop teardown, runs only when advance() or
 * awaitAdvancing() moves the main looper's clock. The volatile proxy fields are written by the
 * test thread and read by the server's handler thread, so a test can change the proxy's answer or
 * hold it back between requests.
 */
package com.norsatec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VlcBridgeTest {
    private HttpServer server;
    /**
     * Holds every /hang request until tearDown or the watchdog test counts it down.
     */
    private final CountDownLatch hang = new CountDownLatch(1);
    /**
     * A count of 0 lets the proxy answer at once; a test that swaps in a latch of 1 holds the
     * answer until it counts down.
     */
    private volatile CountDownLatch proxyGate = new CountDownLatch(0);
    private volatile int proxyCode = 200;
    private volatile String proxyAnswer = "{\"srtUrl\":\"http://127.0.0.1/en.srt\"}";
    /**
     * Records the method, the Authorization header and the body of the last proxy request, joined
     * by spaces.
     */
    private volatile String proxyRequest = "";
    private final AtomicInteger proxyHits = new AtomicInteger();
    private AppHarness app;
    private VLCPlayerBridge vlc;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port; url() reads the real one back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/", ex -> answer(ex, 200, "media"));
        server.createContext("/missing", ex -> answer(ex, 404, "gone"));
        // No executor is set, so every handler runs on the server's single dispatcher thread, and
        // a blocked /hang also delays any request that comes after it until the latch opens or 10
        // s pass.
        server.createContext("/hang", ex -> {
            await(hang);
            answer(ex, 200, "late");
        });
        server.createContext("/functions/v1/opensubtitles-proxy", ex -> {
            proxyRequest = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            proxyHits.incrementAndGet();
            await(proxyGate);
            answer(ex, proxyCode, proxyAnswer);
        });
        server.start();
        app = AppHarness.start();
        vlc = app.bridge("VLCPlayerBridge");
    }

    @After
    public void tearDown() {
        // Opening both latches lets any handler still waiting finish before the server stops.
        hang.countDown();
        proxyGate.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of 0 would ask for chunked encoding, but every body sent here is non-empty, so
        // the exact length is declared.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most 10 s and ignores interruption, so a handler whose latch is never
            // opened still answers after the timeout.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The page's play(); once it has run and the container is laid out, the "system" creates the surface. */
    private int play(String path, String filename, String language) {
        // The script count before the call is the mark, so later checks skip everything the page
        // got before this play.
        int mark = app.web.scripts.size();
        vlc.play(url(path), "Movie", filename, language);
        // Runs the main-thread work that play() posted before the surface is reported.
        AppHarness.idle();
        surfaceCreated();
        return mark;
    }

    private void surfaceCreated() {
        ShownSurfaceView.created(vlc.surfaceView);
    }

    private int playToFirstFrame(String path) throws Exception {
        int mark = play(path, "Movie.mkv", "en");
        awaitEvent(mark, "onFirstFrame");
        return mark;
    }

    private boolean event(int mark, String name, String... parts) {
        // The event's CustomEvent fragment is added as one more required part, alongside the
        // caller's parts, for app.sent to check after the mark.
        String[] all = Arrays.copyOf(parts, parts.length + 1);
        all[parts.length] = "CustomEvent(\"vlcplayer\", { detail: { event: \"" + name + "\"";
        return app.sent(mark, all);
    }

    private void awaitEvent(int mark, String name, String... parts) throws Exception {
        assertTrue(name, AppHarness.await(() -> event(mark, name, parts), 5000));
    }

    private static String session(long id) {
        return "\"sessionId\":" + id;
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward and runs every message that falls due within the
        // given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like AppHarness.await, but moves the clock too, for work posted with a delay. */
    private static boolean awaitAdvancing(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms of looper time and 10 ms of real sleep, so about 10 s of
        // looper time in all; the condition is checked once more after the loop, and that result
        // is returned.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            advance(50);
            Thread.sleep(10);
        }
        return condition.call();
    }

    private boolean key(int action, int code, int repeat) {
        // Down time and event time are both 0; only the action, key code and repeat count vary.
        return app.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    private void press(int code) {
        key(KeyEvent.ACTION_DOWN, code, 0);
        key(KeyEvent.ACTION_UP, code, 0);
        AppHarness.idle();
    }

    /** The first TextView under view whose text starts with the prefix, or null. */
    private static TextView text(View view, String prefix) {
        // Searches depth first and checks the view itself before its children, so the match
        // nearest the top of the tree and first in child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String label(String prefix) {
        // label() and shown() read the match without a null check, so a prefix that matches no
        // view throws here.
        return String.valueOf(text(app.content(), prefix).getText());
    }

    private boolean shown(String prefix) {
        return text(app.content(), prefix).isShown();
    }

    @SuppressWarnings("unchecked")
    private static List<String> options(MediaPlayer player) throws Exception {
        // Reads the private options list of libvlc's Media class by reflection, so a test can
        // check which per-media options the bridge set.
        Field field = Media.class.getDeclaredField("options");
        field.setAccessible(true);
        return (List<String>) field.get(player.getMedia());
    }

    @Test
    public void initializeMakesVlcAvailable() {
        MediaPlayer player = vlc.mediaPlayer;
        // Calling initialize() again on the bridge set up by setUp keeps the same MediaPlayer.
        vlc.initialize();
        AppHarness.idle();
        assertTrue(vlc.isAvailable());
        assertSame(player, vlc.mediaPlayer);
        assertSame(vlc.videoContainer, vlc.surfaceView.getParent());
        assertSame(vlc.videoContainer, vlc.getLoadingOverlay$player().getParent());
    }

    @Test
    public void playShowsTheVideoAndSendsPlayerEventsToThePage() throws Exception {
        int mark = play("/media/a.mkv", "a.mkv", "en");
        assertEquals(View.VISIBLE, vlc.videoContainer.getVisibility());
        awaitEvent(mark, "onFirstFrame");
        String s = session(vlc.playbackSessionId);
        // Each event carries the bridge's current playbackSessionId; the duration 3600000 is one
        // hour in milliseconds.
        assertTrue(event(mark, "onBuffering", "\"percent\":0", s));
        assertTrue(event(mark, "onPlayingChanged", "\"isPlaying\":true", s));
        awaitEvent(mark, "onDurationChanged", "\"duration\":3600000", s);
        awaitEvent(mark, "onTimeChanged", "\"length\":3600000", s);
        assertTrue(vlc.isPlaying());
        assertEquals(View.GONE, vlc.getLoadingOverlay$player().getVisibility());
        // Backgrounded and resumed: the system destroys the surface, then creates it again.
        vlc.surfaceDestroyed(vlc.surfaceView.getHolder());
        assertFalse(vlc.mediaPlayer.getVLCVout().areViewsAttached());
        surfaceCreated();
        assertTrue(vlc.mediaPlayer.getVLCVout().areViewsAttached());
    }

    @Test
    public void pauseResumeSeekAndSpeedDriveThePlayer() throws Exception {
        int mark = playToFirstFrame("/media/a.mkv");
        vlc.pause();
        awaitEvent(mark, "onPlayingChanged", "\"isPlaying\":false");
        vlc.seekTo(600_000);
        // Paused, the seek only shows in the position once the looper has run the posted work, so
        // 1 s of looper time is moved first.
        advance(1000);
        assertEquals(600_000, vlc.getCurrentPosition());
        mark = app.web.scripts.size();
        vlc.resume();
        awaitEvent(mark, "onPlayingChanged", "\"isPlaying\":true");
        vlc.setPlaybackSpeed(2f);
        assertRate(2);
        // The overlay's speed tile: Down opens the menu, Down and Right reach the tile, Enter picks the next speed.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        mark = app.web.scripts.size();
        // The speed was set to 2x just before, and the next speed the tile picks from there is
        // 1.25x, which is both shown in the label and sent to the page.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Speed 1.25x", label("Speed "));
        assertTrue(app.sent(mark, "setPlaybackSpeed", "speed: 1.25"));
        assertRate(1.25);
        // Audio focus: a duck and regain leave a user's pause alone; a transient loss resumes on regain.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.activity.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        vlc.pause();
        AppHarness.idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duck followed by a regain does not resume playback that the user had paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(vlc.isPlaying());
        vlc.resume();
        AppHarness.idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(vlc.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(vlc.isPlaying());
    }

    private void assertRate(double rate) {
        // Checks the speed from how far the position moves in 4000 ms of looper time: at rate 2 it
        // moves 8000 ms, at 1.25 it moves 5000 ms, with 1 ms of tolerance.
        AppHarness.idle();
        long position = vlc.getCurrentPosition();
        long time = SystemClock.uptimeMillis();
        advance(4000);
        assertEquals(rate * (SystemClock.uptimeMillis() - time), vlc.getCurrentPosition() - position, 1);
    }

    @Test
    public void heldDpadStepsThePositionAsTheContinuousSeekSays() throws Exception {
        playToFirstFrame("/media/a.mkv");
        vlc.pause(); // paused, so the position is where the seek put it
        AppHarness.idle();
        long start = vlc.getCurrentPosition();
        // Right: 30 s at once, then a tick every 250 ms of 10 s under 1 s held and 30 s from 1 s on.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        AppHarness.idle();
        assertEquals(start + 30_000, vlc.getCurrentPosition());
        // Right is held for 1300 ms in all: ticks fall at 250, 500 and 750 ms (10 s each) and at
        // 1000 and 1250 ms (30 s each), so 30 + 30 + 60 = 120 s. The repeat event at 600 ms adds
        // no step of its own.
        advance(600);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 1));
        advance(700);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        AppHarness.idle();
        long afterRight = start + 30_000 + 3 * 10_000 + 2 * 30_000;
        assertEquals(afterRight, vlc.getCurrentPosition());
        // Left: 10 s at once, then 10 s per tick.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        // Left is held 600 ms: 10 s at once, plus ticks at 250 and 500 ms, which is 30 s back in
        // all.
        advance(600);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0));
        AppHarness.idle();
        assertEquals(afterRight - 30_000, vlc.getCurrentPosition());
    }

    @Test
    public void stopSendsOnStoppedAndHidesTheVideo() throws Exception {
        playToFirstFrame("/media/a.mkv");
        long session = vlc.playbackSessionId;
        int mark = app.web.scripts.size();
        vlc.stop();
        awaitEvent(mark, "onStopped", session(session));
        assertEquals(View.GONE, vlc.videoContainer.getVisibility());
        // The stop is sent to the page before the player stops, so isPlaying() is polled rather
        // than checked once.
        assertTrue(AppHarness.await(() -> !vlc.isPlaying(), 5000));
    }

    @Test
    public void cyclingSubtitleTracksSelectsTheNextAndUpdatesTheLabel() throws Exception {
        playToFirstFrame("/media/a.mkv");
        // The media's subtitle tracks, as the player lists them after "Disable".
        vlc.mediaPlayer.addSlave(0, Uri.parse(url("/subs/English.srt")), false);
        vlc.mediaPlayer.addSlave(0, Uri.parse(url("/subs/Director's%20cut.srt")), false);
        assertEquals("Director's cut.srt", new JSONArray(vlc.getSubtitleTracksInfo()).getJSONObject(2).getString("name"));
        NativeOverlay.MenuTile tile = (NativeOverlay.MenuTile) text(app.content(), "Subtitles: ");
        tile.getAction().invoke();
        AppHarness.idle();
        assertEquals("Subtitles: English.srt", label("Subtitles: "));
        int english = vlc.getActiveSubtitleTrack();
        tile.getAction().invoke(); // a second press within 500 ms is ignored
        AppHarness.idle();
        assertEquals(english, vlc.getActiveSubtitleTrack());
        // Sleeping 510 ms in real time clears the 500 ms guard, so this press counts.
        Thread.sleep(510);
        tile.getAction().invoke();
        AppHarness.idle();
        assertEquals("Subtitles: Director's cut.srt", label("Subtitles: "));
        Thread.sleep(510);
        tile.getAction().invoke();
        AppHarness.idle();
        assertEquals("Subtitles: Off", label("Subtitles: "));
        // After the last track, the tile goes to Off, and -1 is the active track when subtitles
        // are off.
        assertEquals(-1, vlc.getActiveSubtitleTrack());
    }

    @Test
    public void firstFrameLooksUpSubtitlesThroughTheConfiguredProxy() throws Exception {
        proxyGate = new CountDownLatch(1);
        vlc.configureSubtitleProxy(url("/"), "anon-key");
        // The filename is padded with spaces; the request body must carry it trimmed.
        int mark = play("/media/a.mkv", " Movie.mkv ", "en");
        awaitEvent(mark, "onFirstFrame");
        assertTrue(AppHarness.await(() -> proxyHits.get() == 1, 5000));
        // The answer is held back by proxyGate, so the label shows the waiting sign until the gate
        // opens.
        assertEquals("Subtitles: \u23F3", label("Subtitles: "));
        assertTrue(proxyRequest, proxyRequest.startsWith("POST Bearer anon-key {"));
        assertTrue(proxyRequest, proxyRequest.contains("\"filename\":\"Movie.mkv\"") && proxyRequest.contains("\"language\":\"en\""));
        proxyGate.countDown();
        assertTrue(AppHarness.await(() -> "Subtitles: English".equals(label("Subtitles: ")), 5000));
        assertTrue(event(mark, "onSubtitleLoaded", "\"language\":\"English\""));
        // The fetched subtitle is added as the second SPU track and becomes the selected one.
        assertEquals("en.srt", vlc.mediaPlayer.getSpuTracks()[1].name);
        assertEquals(vlc.mediaPlayer.getSpuTracks()[1].id, vlc.mediaPlayer.getSpuTrack());
        // A proxy that finds none: "Off" and no event.
        proxyAnswer = "{\"srtUrl\":null}";
        // proxyGate is already open, so this lookup is answered at once, with no URL.
        mark = play("/media/b.mkv", "Other.mkv", "en");
        awaitEvent(mark, "onFirstFrame");
        assertTrue(AppHarness.await(() -> proxyHits.get() == 2, 5000));
        assertTrue(AppHarness.await(() -> "Subtitles: Off".equals(label("Subtitles: ")), 5000));
        assertFalse(event(mark, "onSubtitleLoaded"));
    }

    @Test
    public void audioOutputAndLanguageReachTheNextMedia() throws Exception {
        // The padded, upper-case " ENG " ends up as the media option audio-language=eng.
        vlc.configureAudioLanguage(" ENG ");
        MediaPlayer pcm = vlc.mediaPlayer;
        vlc.configureAudioOutput("PassThrough");
        AppHarness.idle();
        // Passthrough is an engine option (--spdif): an idle bridge builds a new engine and player at once.
        MediaPlayer passthrough = vlc.mediaPlayer;
        assertNotSame(pcm, passthrough);
        playToFirstFrame("/media/a.mkv");
        // network-caching=3000 is set on every media; the audio language is added only while a 2-3
        // letter code is configured.
        assertEquals(List.of(":network-caching=3000", ":audio-language=eng"), options(vlc.mediaPlayer));
        // Asked for while playing: kept for the next media; a language that is not 2-3 letters means the default.
        vlc.configureAudioOutput("pcm");
        vlc.configureAudioLanguage("en-US");
        AppHarness.idle();
        assertSame(passthrough, vlc.mediaPlayer);
        int mark = app.web.scripts.size();
        vlc.stop();
        awaitEvent(mark, "onStopped");
        // Stop teardown finishes in delayed work, so the looper clock is moved on until isStopping
        // clears before the next play.
        assertTrue(awaitAdvancing(() -> !vlc.isStopping));
        playToFirstFrame("/media/b.mkv");
        // The output switch asked for while playing is applied only here, at the next media, as a
        // new player.
        assertNotSame(passthrough, vlc.mediaPlayer);
        assertEquals(List.of(":network-caching=3000"), options(vlc.mediaPlayer));
    }

    @Test
    public void nextEpisodeAndStillWatchingReachTheOverlay() throws Exception {
        // Overlay configuration and the next-episode and still-watching prompts can be shown
        // before any playback has started.
        vlc.configureOverlay(true, false, false, "series");
        vlc.setHasNextEpisode(true);
        vlc.showNextEpisode("S1E2 The Return");
        AppHarness.idle();
        assertEquals(View.VISIBLE, text(app.content(), "Next episode").getVisibility());
        assertTrue(shown("Up next") && shown("S1E2 The Return"));
        vlc.hideNextEpisode();
        AppHarness.idle();
        assertFalse(shown("Up next"));
        vlc.showStillWatching("S1E3");
        AppHarness.idle();
        assertTrue(shown("Are you still watching?") && shown("S1E3"));
        playToFirstFrame("/media/a.mkv");
        vlc.showNextEpisodeLoading("S1E4");
        AppHarness.idle();
        assertTrue(shown("Loading next episode...") && shown("S1E4"));
        // Showing the next-episode loading prompt stops the current playback.
        assertTrue(AppHarness.await(() -> !vlc.isPlaying(), 5000));
        int mark = app.web.scripts.size();
        vlc.cancelNextEpisodeLoading();
        AppHarness.idle();
        assertEquals(View.GONE, vlc.videoContainer.getVisibility());
        // Cancelling the loading hides the video and sends onStopped with an empty data object.
        assertTrue(event(mark, "onStopped", "data: {}"));
    }

    @Test
    public void releaseOnDestroyFreesThePlayer() throws Exception {
        // Released and initialized again, the bridge plays, stops and plays once more.
        vlc.release();
        AppHarness.idle();
        vlc.initialize();
        AppHarness.idle();
        int mark = playToFirstFrame("/media/a.mkv");
        vlc.stop();
        awaitEvent(mark, "onStopped");
        assertTrue(awaitAdvancing(() -> !vlc.isStopping));
        playToFirstFrame("/media/a.mkv");
        MediaPlayer player = vlc.mediaPlayer;
        // Destroying the activity through the Robolectric controller frees the player, with no
        // direct call to the bridge.
        app.controller.pause().stop().destroy();
        AppHarness.idle();
        assertFalse(vlc.isAvailable());
        assertEquals(0, vlc.videoContainer.getChildCount());
        // The old player is polled, because its media is cleared and playback ends only after the
        // destroy.
        assertTrue(AppHarness.await(() -> player.getMedia() == null && !player.isPlaying(), 5000));
    }

    @Test
    public void mediaThatCannotBeOpenedReportsOnErrorAndThirdFailureRebuildsVlc() throws Exception {
        int mark = play("/missing", "", "en");
        awaitEvent(mark, "onError", "Playback error occurred", session(vlc.playbackSessionId));
        assertEquals(View.GONE, vlc.videoContainer.getVisibility());
        MediaPlayer first = vlc.mediaPlayer;
        awaitEvent(play("/missing", "", "en"), "onError", "Playback error occurred");
        mark = play("/missing", "", "en");
        // The third failure in a row rebuilds the player, and its onError carries recovered:true;
        // the first two are plain errors.
        awaitEvent(mark, "onError", "\"recovered\":true", session(vlc.playbackSessionId));
        assertTrue(AppHarness.await(() -> vlc.mediaPlayer != first, 5000));
        // The rebuilt player plays the next stream.
        mark = play("/media/a.mkv", "", "en");
        awaitEvent(mark, "onPlayingChanged", "\"isPlaying\":true", session(vlc.playbackSessionId));
    }

    @Test
    public void startupWatchdogsAndStopThenPlayKeepToTheirSession() throws Exception {
        int mark = play("/hang", "", "en");
        long stalled = vlc.playbackSessionId;
        // At 15 s without a frame the bridge reports a slow start, and by 45 s it gives up with
        // onError and onStopped, all under the stalled session.
        advance(15_000);
        assertTrue(event(mark, "onBuffering", "\"slowStart\":true", session(stalled)));
        advance(30_000);
        assertTrue(event(mark, "onError", "Stream took too long to start", session(stalled)));
        assertTrue(event(mark, "onStopped", session(stalled)));
        // Opening /hang frees the server's single handler thread, so the next media request can be
        // served.
        hang.countDown();
        // A play right after the stop waits for the teardown, then plays under its own session.
        mark = app.web.scripts.size();
        vlc.play(url("/media/a.mkv"), "Movie", "", "en");
        // The new play is expected to run under the stalled session id plus 2, once the teardown
        // is done.
        assertTrue(awaitAdvancing(() -> vlc.playbackSessionId == stalled + 2));
        surfaceCreated();
        awaitEvent(mark, "onPlayingChanged", "\"isPlaying\":true", session(stalled + 2));
        // Once a frame is shown the watchdogs are off.
        advance(46_000);
        assertFalse(event(mark, "onError"));
        assertTrue(vlc.isPlaying());
    }

    @Test
    public void subtitleFetcherCachesUrlsAndGivesNoneForErrors() throws Exception {
        SubtitleFetcher fetcher = new SubtitleFetcher();
        assertEquals("http://127.0.0.1/en.srt", fetch(fetcher, "Movie.mkv"));
        // The second lookup for the same filename comes from the cache, so the proxy is hit only
        // once.
        assertEquals("http://127.0.0.1/en.srt", fetch(fetcher, "Movie.mkv"));
        assertEquals(1, proxyHits.get());
        // A response with an error field gives no URL, even when it also carries srtUrl.
        proxyAnswer = "{\"error\":\"quota\",\"srtUrl\":\"http://127.0.0.1/x.srt\"}";
        assertEquals(null, fetch(fetcher, "Other.mkv"));
        proxyAnswer = "{\"srtUrl\":null}";
        assertEquals(null, fetch(fetcher, "Other.mkv"));
        proxyCode = 503;
        proxyAnswer = "{\"srtUrl\":\"http://127.0.0.1/x.srt\"}";
        assertEquals(null, fetch(fetcher, "Other.mkv"));
        // Misses are not cached: every one asked the proxy again.
        assertEquals(4, proxyHits.get());
        fetcher.release();
    }

    private String fetch(SubtitleFetcher fetcher, String filename) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        fetcher.fetchSubtitle(filename, "en", url("/"), "anon-key", srt -> {
            result.complete(srt);
            // The callback is a Kotlin function type, so the lambda must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // Waits at most 10 s for the callback, so a lookup that never calls back fails the test
        // instead of hanging.
        return result.get(10, TimeUnit.SECONDS);
    }
}
