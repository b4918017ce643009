package com.mivorio.dev681525.app842056;

// Handles the result of the task that fetches track info for an item.
final class Audio373775$16 implements ShoutcastInfoTask.DownloadListener {
    final Audio373775 outer;

    final AudioItem item;

    Audio373775$16(Audio373775 audio, AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo latestTrackInfo) {
        outer.showTrackInfo(item, latestTrackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // keep the html that produced one of these two error codes
        if (errorCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE || errorCode == ShoutcastInfoTask.NO_ANSWER) {
            outer.lastBadHtml = html;
        }
    }
}
