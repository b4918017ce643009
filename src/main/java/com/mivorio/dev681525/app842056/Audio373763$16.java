/*
 * Receives results of a ShoutcastInfoTask for one item: error codes -3 and -1 keep the returned
 * HTML on the activity, and track info goes to Audio373763.showTrackInfo with the item.
 */
package com.mivorio.dev681525.app842056;

final class Audio373763$16 implements ShoutcastInfoTask.DownloadListener {
    final Audio373763 activity;
    final AudioItem item;

    Audio373763$16(Audio373763 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave lastBadHtml unchanged.
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo downloadResult) {
        Audio373763.showTrackInfo(activity, item, downloadResult);
    }
}
