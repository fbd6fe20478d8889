/*
 * Plain stand-in for LibVLC (org.videolan.android:libvlc-all) for running on a host JVM under
 * Robolectric. The engine a Media and a MediaPlayer are made from.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
