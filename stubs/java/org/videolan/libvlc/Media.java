/*
 * Plain stand-in for LibVLC (org.videolan.android:libvlc-all) for running on a host JVM under
 * Robolectric. A media is its URI and the options set on it; MediaPlayer opens the URI when played.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private boolean hwDecoderEnabled;
    private boolean hwDecoderForced;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** Recorded only: nothing is decoded. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    /** Recorded only: the stand-in reads no option. */
    public void addOption(String option) {
        options.add(option);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    /** Nothing native to free; a player that was given this media keeps its own reference. */
    @Override
    public void release() {
    }
}
