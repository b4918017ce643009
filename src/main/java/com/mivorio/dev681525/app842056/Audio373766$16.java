/*
 * Listener for a Shoutcast status-page lookup on one item: received track info goes to the
 * activity for display, and two kinds of failure store their message in lastBadHtml.
 */
package com.mivorio.dev681525.app842056;

final class Audio373766$16 implements ShoutcastInfoTask.DownloadListener {

    final Audio373766 activity;
    final AudioItem item;

    Audio373766$16(final Audio373766 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errMsg, int errCode) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if (errCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE || errCode == ShoutcastInfoTask.NO_ANSWER) {
            activity.lastBadHtml = errMsg;
        }
    }
}
