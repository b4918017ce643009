/*
 * Listener bound to one activity and one item: received track info is shown for that item, and a
 * failed lookup whose code is NOT_A_STATUS_PAGE or NO_ANSWER stores its url on the activity.
 */
package com.mivorio.dev681525.app842056;

final class  Audio373777$16
    implements ShoutcastInfoTask.DownloadListener {
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Any other error code leaves lastFailedUrl unchanged.
        if (ShoutcastInfoTask.NOT_A_STATUS_PAGE == errCode || ShoutcastInfoTask.NO_ANSWER == errCode) {
            activity.lastFailedUrl = url;
        }
    }

    final Audio373777 activity;
    final AudioItem item;

    Audio373777$16(Audio373777 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
