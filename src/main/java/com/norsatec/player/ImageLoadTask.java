/*
 * A single Runnable that switches on an integer kind to do one of seven separate jobs, casting its
 * three untyped fields to the types that kind expects. Kind 0 downloads a picker logo on whatever
 * thread runs the task, caches it, and posts a kind 3 task to mainHandler. That kind 3 task sets
 * the bitmap only if the view's tag still matches the URL. The other kinds forward to the player
 * bridges, the overlay progress bar or a RustWebView load.
 */
package com.norsatec.player;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Map;
import java.util.Objects;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public final class ImageLoadTask implements Runnable {
    public final int kind;
    public final Object view;

    public final Object url;
    public final Object payload;

    /**
     * Builds the kind 3 task, with the view in view, the URL in url and the bitmap in payload.
     */
    public ImageLoadTask(
            ImageView target,
            String url,
            Bitmap logo
    ) {
        kind = 3;
        view = target;
        this.url = url;
        this.payload = logo;
    }

    /**
     * The kind decides what each slot must hold, so a task built with a mismatched kind throws
     * ClassCastException when it runs.
     */
    public ImageLoadTask(Object payload, Object url, Object view, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.url = url;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                PickerLogoLoader pickerLogoLoader = (PickerLogoLoader)payload;
                String logoUrl = (String)url;
                ImageView imageView = (ImageView)view;
                Bitmap logo = null;
                // Any exception from the download is swallowed, so a failed download is handled
                // the same way as a null bitmap.
                try {
                    logo = PickerLogoLoader.downloadBitmap(logoUrl);
                } catch (Exception unused) {
                }
                if (logo == null) {
                    // A failed URL goes into pendingUrls instead of the cache, and the view is
                    // left unchanged.
                    pickerLogoLoader.pendingUrls.add(logoUrl);
                    return;
                } else {
                    pickerLogoLoader.logoCache.put(logoUrl, logo);
                    // The view is not touched on this thread; the bitmap is handed to mainHandler
                    // in a new kind 3 task.
                    pickerLogoLoader.mainHandler.post(new ImageLoadTask(imageView, logoUrl, logo));
                    return;
                }
            case 1:
                ((ExoPlayerBridge)payload).notifyFrontend(
                        (String)url,
                        (String)view
                );
                return;
            case 2:
                NativeOverlay.updateProgressBar((FrameLayout)payload, (NativeOverlay)url, (View)view);
                return;
            case 3:
                ImageView logoView = (ImageView)view;
                Bitmap bitmap = (Bitmap)payload;
                // Only apply the logo if the view still shows the same URL.
                if (Objects.equals(logoView.getTag(), url)) {
                    logoView.setImageBitmap(bitmap);
                }
                return;
            case 4:
                RustWebView rustWebView = (RustWebView)payload;
                String pageUrl = (String)url;
                Map headers = (Map)view;
                rustWebView.loadUrl(pageUrl, headers);
                return;
            case 5:
                ((VLCPlayerBridge)payload).notifyFrontend(
                        (String)url,
                        (String)view
                );
                return;
            default:
                // For this kind, payload holds the MediaPlayer, url holds the LibVLC instance and
                // view holds the bridge, which differs from the slot use in kinds 1 and 5.
                MediaPlayer mediaPlayer = (MediaPlayer)payload;
                ((VLCPlayerBridge)view).runReleaseTeardown(
                        mediaPlayer,
                        (LibVLC) url
                );
                return;
        }
    }
}
