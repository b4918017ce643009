/*
 * Receives a Shoutcast info download result for one AudioItem, passing track info to showTrackInfo
 * for that item and keeping the error text in lastBadHtml for NOT_A_STATUS_PAGE or NO_ANSWER;
 * other error codes are ignored.
 */
package com.mivorio.dev681525.app842056;

final class Audio373815$16 implements ShoutcastInfoTask.DownloadListener {

    Audio373815$16(Audio373815 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String s, int code) {
        if(code == ShoutcastInfoTask.NOT_A_STATUS_PAGE || code == ShoutcastInfoTask.NO_ANSWER)
            outer.lastBadHtml = s;
    }

    final Audio373815 outer;
    final AudioItem audioItem;
}
