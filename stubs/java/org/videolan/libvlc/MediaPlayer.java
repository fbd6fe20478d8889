/*
 * Plain stand-in for LibVLC (org.videolan.android:libvlc-all) for running on a host JVM under
 * Robolectric, where the real classes exit the JVM because libvlc's native libraries are missing.
 *
 * It decodes nothing. It keeps the state a caller reads (time, length, playing, rate, volume,
 * subtitle tracks and the selected one, the video output's views and window size) and sends the
 * events a player sends, in their usual order, through a Handler on the main looper as LibVLC
 * does (under Robolectric they arrive when the main looper runs):
 *  - play(): Opening; then the media is opened on a background thread (a file path or file:// URI
 *    must name a readable file; an http(s) URL must answer a GET with 2xx within the timeouts;
 *    other schemes cannot be opened here). Failure: EncounteredError. Success: Buffering (100 %),
 *    Playing, Vout, LengthChanged, TimeChanged, then TimeChanged every TIME_TICK_MS while playing.
 *  - time advances from the clock (SystemClock.uptimeMillis, times the rate) while playing; nothing
 *    tells the stand-in a length, so every media gets the fixed NOMINAL_LENGTH_MS, and reaching it
 *    sends EndReached.
 *  - pause(): Paused; play() after a pause: Playing; stop(): Stopped.
 *  - addSlave() adds a subtitle track (after the "Disable" entry, id -1) and can select it;
 *    selecting a track sends ESSelected.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {

    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESSelected = 0x116;

        Event(int type, long arg1, float argf1) {
            super(type, arg1, argf1);
        }

        public float getBuffering() {
            return argf1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        private TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The length every media gets: nothing is decoded, so nothing tells the stand-in a real one. */
    private static final long NOMINAL_LENGTH_MS = 60 * 60 * 1000L;
    private static final long TIME_TICK_MS = 250L;
    private static final int OPEN_TIMEOUT_MS = 5000;

    private static final int STATE_IDLE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;
    private static final int STATE_ENDED = 5;
    private static final int STATE_ERROR = 6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private final Runnable timeTick = this::onTimeTick;
    private EventListener listener;
    private IMedia media;
    private int state = STATE_IDLE;
    // Bumped by every open, stop, setMedia and release, so a late open result is dropped.
    private int openGeneration;
    // -1 while no media is open, as LibVLC reports.
    private long time = -1;
    private long length = -1;
    // While playing, time is the position at anchorUptime.
    private long anchorUptime;
    private float rate = 1f;
    private int volume = 100;
    private final List<TrackDescription> spuTracks = new ArrayList<>();
    private int spuTrack = -1;
    private int nextTrackId = 1;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Drops whatever was open; the new media is opened by play(). */
    public synchronized void setMedia(IMedia media) {
        openGeneration++;
        handler.removeCallbacks(timeTick);
        this.media = media;
        state = STATE_IDLE;
        time = -1;
        length = -1;
        spuTracks.clear();
        spuTrack = -1;
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    public synchronized void play() {
        if (media == null || state == STATE_OPENING || state == STATE_PLAYING) return;
        if (state == STATE_PAUSED) {
            state = STATE_PLAYING;
            anchorUptime = SystemClock.uptimeMillis();
            send(Event.Playing, 0, 0f);
            handler.postDelayed(timeTick, TIME_TICK_MS);
            return;
        }
        state = STATE_OPENING;
        time = 0;
        final int generation = ++openGeneration;
        final Uri uri = media.getUri();
        send(Event.Opening, 0, 0f);
        Thread opener = new Thread(() -> {
            boolean opened = canOpen(uri);
            handler.post(() -> onOpened(generation, opened));
        }, "libvlc-stand-in-open");
        opener.setDaemon(true);
        opener.start();
    }

    public synchronized void pause() {
        if (state != STATE_PLAYING) return;
        time = currentTime();
        state = STATE_PAUSED;
        handler.removeCallbacks(timeTick);
        send(Event.Paused, 0, 0f);
    }

    public synchronized void stop() {
        openGeneration++;
        handler.removeCallbacks(timeTick);
        if (state == STATE_IDLE || state == STATE_STOPPED) return;
        state = STATE_STOPPED;
        time = -1;
        length = -1;
        send(Event.Stopped, 0, 0f);
    }

    public synchronized void release() {
        openGeneration++;
        listener = null;
        handler.removeCallbacksAndMessages(null);
        media = null;
        state = STATE_IDLE;
        time = -1;
        length = -1;
    }

    public synchronized boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public synchronized long getTime() {
        return currentTime();
    }

    /** Seeks within an open media; the new time is reported by a TimeChanged. */
    public synchronized void setTime(long time) {
        if (state != STATE_PLAYING && state != STATE_PAUSED) return;
        this.time = Math.max(0, Math.min(time, length));
        anchorUptime = SystemClock.uptimeMillis();
        send(Event.TimeChanged, this.time, 0f);
    }

    public synchronized long getLength() {
        return length;
    }

    public synchronized void setRate(float rate) {
        time = currentTime();
        anchorUptime = SystemClock.uptimeMillis();
        this.rate = rate;
    }

    /** @return 0, as LibVLC returns on success */
    public synchronized int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /** The stand-in decodes nothing, so it knows no audio track: null, as LibVLC gives for none. */
    public TrackDescription[] getAudioTracks() {
        return null;
    }

    /** Null while there is no subtitle track, as LibVLC gives; otherwise "Disable" (-1) first. */
    public synchronized TrackDescription[] getSpuTracks() {
        return spuTracks.isEmpty() ? null : spuTracks.toArray(new TrackDescription[0]);
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public synchronized boolean setSpuTrack(int index) {
        for (TrackDescription track : spuTracks) {
            if (track.id == index) {
                spuTrack = index;
                send(Event.ESSelected, 0, 0f);
                return true;
            }
        }
        return false;
    }

    /** A subtitle slave becomes a track named after the URI's last path segment. */
    public synchronized boolean addSlave(int type, Uri uri, boolean select) {
        if (media == null) return false;
        if (type == IMedia.Slave.Type.Subtitle) {
            if (spuTracks.isEmpty()) spuTracks.add(new TrackDescription(-1, "Disable"));
            String name = uri.getLastPathSegment();
            TrackDescription track = new TrackDescription(nextTrackId++, name != null ? name : "Track " + spuTracks.size());
            spuTracks.add(track);
            if (select) {
                spuTrack = track.id;
                send(Event.ESSelected, 0, 0f);
            }
        }
        return true;
    }

    private long currentTime() {
        if (state != STATE_PLAYING) return time;
        long elapsed = (long) ((SystemClock.uptimeMillis() - anchorUptime) * rate);
        return Math.min(time + elapsed, length);
    }

    private synchronized void onOpened(int generation, boolean opened) {
        if (generation != openGeneration || state != STATE_OPENING) return;
        if (!opened) {
            state = STATE_ERROR;
            time = -1;
            send(Event.EncounteredError, 0, 0f);
            return;
        }
        state = STATE_PLAYING;
        length = NOMINAL_LENGTH_MS;
        time = 0;
        anchorUptime = SystemClock.uptimeMillis();
        send(Event.Buffering, 0, 100f);
        send(Event.Playing, 0, 0f);
        send(Event.Vout, vout.areViewsAttached() ? 1 : 0, 0f);
        send(Event.LengthChanged, length, 0f);
        send(Event.TimeChanged, 0, 0f);
        handler.postDelayed(timeTick, TIME_TICK_MS);
    }

    private synchronized void onTimeTick() {
        if (state != STATE_PLAYING) return;
        long now = currentTime();
        if (now >= length) {
            time = length;
            state = STATE_ENDED;
            send(Event.EndReached, 0, 0f);
            return;
        }
        send(Event.TimeChanged, now, 0f);
        handler.postDelayed(timeTick, TIME_TICK_MS);
    }

    /** Queues the event on the main looper; the listener set at delivery time receives it. */
    private void send(int type, long arg1, float argf1) {
        final Event event = new Event(type, arg1, argf1);
        handler.post(() -> {
            EventListener current;
            synchronized (MediaPlayer.this) {
                current = listener;
            }
            if (current != null) current.onEvent(event);
        });
    }

    /** Opening without decoding: a file must be readable, an http(s) URL must answer 2xx. */
    private static boolean canOpen(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("file")) {
            String path = uri.getPath();
            File file = path != null ? new File(path) : null;
            return file != null && file.isFile() && file.canRead();
        }
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(OPEN_TIMEOUT_MS);
            connection.setReadTimeout(OPEN_TIMEOUT_MS);
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The video output: the view it would draw into, whether it is attached, the window size. */
    private final class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private SurfaceView videoView;
        private boolean attached;
        private int windowWidth;
        private int windowHeight;

        @Override
        public synchronized void setVideoView(SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        /** As LibVLC, the view must be set and not yet attached. */
        @Override
        public synchronized void attachViews() {
            if (attached || videoView == null) {
                throw new IllegalStateException("already attached or video view not configured");
            }
            attached = true;
            for (Callback callback : callbacks) handler.post(() -> callback.onSurfacesCreated(this));
        }

        @Override
        public synchronized void detachViews() {
            if (!attached) return;
            attached = false;
            for (Callback callback : callbacks) handler.post(() -> callback.onSurfacesDestroyed(this));
        }

        @Override
        public synchronized boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public synchronized void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }
    }
}
