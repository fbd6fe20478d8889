package com.norsatec.player;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Platform API helpers for audio focus, configuration and canvas calls. */
public abstract class CompatHelpers {

    /**
     * Requests full, non-transient focus. AudioFocusRequest exists only from API 26.
     */
    public static AudioFocusRequest.Builder createFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Lets the system lower the volume instead of asking the app to pause when ducked. */
    public static AudioFocusRequest.Builder disableWillPauseWhenDucked(AudioFocusRequest.Builder b) {
        return b.setWillPauseWhenDucked(false);
    }

    /**
     * The Configuration.colorMode field exists only from API 26.
     */
    public static void setColorMode(Configuration config, int colorMode) {
        config.colorMode = colorMode;
    }

    /**
     * Canvas.clipOutRect exists only from API 26.
     */
    public static void clipOutRect(Canvas canvas, RectF rect) {
        canvas.clipOutRect(rect);
    }
}
