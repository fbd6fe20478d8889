/*
 * Plain stand-in for LibVLC (org.videolan.android:libvlc-all) for running on a host JVM under
 * Robolectric. A media as the player hands it back.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
        }
    }

    Uri getUri();

    void release();
}
