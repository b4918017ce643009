/*
 * Forwards the outcome of a track-info download for one audio item to the activity that owns it: a
 * result is shown for that item, and a failure only saves the returned HTML.
 */
package com.mivorio.dev681525.app842056;

final class Audio373824$16
    implements ShoutcastInfoTask.DownloadListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.showTrackInfo(item, trackinfo);
    }

    /**
     * Error codes other than the two tested below are ignored, so lastBadHtml keeps its earlier
     * value.
     */
    @Override
    public final void onError(String html, int errorCode)
    {
        // Keep the response of failed downloads for later inspection.
        if(errorCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE || errorCode == ShoutcastInfoTask.NO_ANSWER)
            activity.lastBadHtml = html;
    }

    Audio373824$16(Audio373824 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio373824 activity;
    final AudioItem item;
}
