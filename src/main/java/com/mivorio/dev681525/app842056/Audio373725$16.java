/*
 * Download listener that passes Shoutcast track info to the owning screen and records the URL of a
 * page that failed in either of two specific ways.
 */
package com.mivorio.dev681525.app842056;

final class Audio373725$16 implements ShoutcastInfoTask.DownloadListener {
    final Audio373725 outer;
    final AudioItem audioItem;

    Audio373725$16(Audio373725 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Only these two error codes record the URL; all other errors are ignored.
        if (error == ShoutcastInfoTask.NOT_A_STATUS_PAGE || error == ShoutcastInfoTask.NO_ANSWER)
        {
            outer.lastBadHtml = url;
        }
    }
}
