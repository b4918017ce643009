/*
 * Passes one ShoutcastInfoTask result for a fixed AudioItem to the Audio373827 activity. Track
 * info goes to showTrackInfo, and for a NOT_A_STATUS_PAGE or NO_ANSWER error the returned HTML is
 * kept in lastBadHtml; other error codes are ignored.
 */
package com.mivorio.dev681525.app842056;

final class Audio373827$16 implements ShoutcastInfoTask.DownloadListener {
    final Audio373827 audio;
    final AudioItem item;

    Audio373827$16(final Audio373827 activity, final AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE || errorCode == ShoutcastInfoTask.NO_ANSWER) {
            this.audio.lastBadHtml = html;
        }
    }
}
