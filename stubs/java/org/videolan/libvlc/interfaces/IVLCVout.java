/*
 * Plain stand-in for LibVLC (org.videolan.android:libvlc-all) for running on a host JVM under
 * Robolectric. The video output of a player: the view it draws into (nothing is drawn here), whether
 * that view is attached, and the window size.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setWindowSize(int width, int height);
}
