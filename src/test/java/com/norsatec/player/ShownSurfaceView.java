package com.norsatec.player;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/** Test shadow: Robolectric never gives a SurfaceView a surface; this one has a valid one, and created() plays the system's part. */
@Implements(SurfaceView.class)
public class ShownSurfaceView extends ShadowSurfaceView {
    final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 1280, 720); }
    };

    @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

    /** Tells the view's holder callbacks that its surface was created, as the system does once it is shown. */
    public static void created(SurfaceView view) {
        SurfaceHolder holder = ((ShownSurfaceView) Shadow.extract(view)).holder;
        new ArrayList<>(((FakeSurfaceHolder) holder).getCallbacks()).forEach(c -> c.surfaceCreated(holder));
    }
}
