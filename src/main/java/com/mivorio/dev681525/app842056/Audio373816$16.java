/*
 * Listener bound to one AudioItem that hands Shoutcast track info to the owning Audio373816. For
 * error codes NOT_A_STATUS_PAGE and NO_ANSWER it stores the string in owner.lastBadHtml, and it
 * ignores other codes.
 */
package com.mivorio.dev681525.app842056;

final class Audio373816$16 implements ShoutcastInfoTask.DownloadListener {
    final Audio373816 owner;

    Audio373816$16(Audio373816 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == ShoutcastInfoTask.NOT_A_STATUS_PAGE || i == ShoutcastInfoTask.NO_ANSWER)
            owner.lastBadHtml = s;
    }

    private final AudioItem item;
}
