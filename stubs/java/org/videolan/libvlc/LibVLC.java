/*
 * Plain stand-in for LibVLC (org.videolan.android:libvlc-all) for running on a host JVM under
 * Robolectric, where the real classes exit the JVM because libvlc's native libraries are missing.
 * It loads nothing and decodes nothing: the engine options are accepted and have no effect.
 */
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    /** Nothing native to free. */
    @Override
    public void release() {
    }
}
