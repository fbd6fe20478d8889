/*
 * A plain stand-in for media3's RtspMediaSource (module media3-exoplayer-rtsp), which is not
 * served in any version to this build. It has only what ExoPlayerBridge calls: Factory() and
 * Factory.createMediaSource(MediaItem). The source it makes never produces a timeline; when the
 * player asks why, it throws an IOException, so the player fails through its normal error path
 * (Player.Listener.onPlayerError) and an rtsp:// URL ends in the bridge's onError to the page.
 */
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {

    /** Makes stand-in RTSP sources. */
    public static final class Factory {

        public Factory() {
        }

        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem);
        }
    }

    private final MediaItem mediaItem;

    private RtspMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        // No RTSP session is opened, so no timeline is ever published.
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw new IOException("RTSP playback is not available on this host");
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        // Periods exist only for a published timeline, and this source publishes none.
        throw new UnsupportedOperationException("RTSP playback is not available on this host");
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
    }

    @Override
    protected void releaseSourceInternal() {
    }
}
