/*
 * Listener that forwards fetched track info for its item to the activity; on error codes -3 or -1
 * it stores the failing metadata URL in the activity's lastFailedUrl.
 */
package com.mivorio.dev681525.app842056;

final class Audio373780$16 implements ShoutcastInfoTask.DownloadListener {
    final Audio373780 activity;
    final AudioItem item;

    Audio373780$16(Audio373780 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio373780.access$3300(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String metadataUrl, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastFailedUrl = metadataUrl;
        }
    }
}
