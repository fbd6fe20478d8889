/*
 * Acts either as an activity-result callback for a RustWebChromeClient or as a VLC event listener
 * for a VLCPlayerBridge, with owner cast to the type the called method needs. For kind 0,
 * onActivityResult reduces a permission-request map to a single granted flag; any other kind
 * forwards an ActivityResult. onEvent ignores kind and passes every VLC event to the bridge's
 * listener.
 */
package com.norsatec.player;

import java.util.Map;
import java.util.Set;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public final class MultiCallbackListener implements androidx.activity.result.ActivityResultCallback, MediaPlayer.EventListener {
    public final int kind;
    public final Object owner;

    public MultiCallbackListener(int kind, Object obj) {
        this.kind = kind;
        this.owner = obj;
    }

    @Override
    public void onActivityResult(Object obj) {
        int i = kind;
        // The cast happens before the switch, so onActivityResult needs a RustWebChromeClient
        // owner for every kind.
        RustWebChromeClient rustWebChromeClient = (RustWebChromeClient) owner;
        switch (i) {
            case 0:
                Map map = (Map) obj;
                if (rustWebChromeClient.permissionListener != null) {
                    // Granted only if every requested permission was granted.
                    boolean allGranted = true;
                    // The loop visits every entry and does not stop at the first denial. An empty
                    // map leaves allGranted true, so a request with no entries reports granted.
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            allGranted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = rustWebChromeClient.permissionListener;
                    permissionListener.onPermissionResult(allGranted);
                    return;
                }
                // When no permission listener is set, the map is dropped without effect.
                return;
            default:
                androidx.activity.result.ActivityResult activityResult = (androidx.activity.result.ActivityResult) obj;
                RustWebChromeClient.ActivityResultListener activityResultListener = rustWebChromeClient.activityResultListener;
                // When no listener is set, the activity result is dropped without effect.
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(activityResult);
                    return;
                }
                return;
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        ((VLCPlayerBridge) owner).mediaPlayerEventListener.onEvent(event);
    }
}
