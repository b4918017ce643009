/*
 * Passes the results of a ShoutcastInfoTask for one AudioItem to its Audio373797 owner: track info
 * goes to onItemDownloaded along with the item, and some errors only store their message on the
 * owner.
 */
package com.mivorio.dev681525.app842056;

final class ItemDownloadListener implements ShoutcastInfoTask.DownloadListener {
    private final AudioItem item;
    private final Audio373797 owner;

    ItemDownloadListener(Audio373797 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.onItemDownloaded(item, result);
    }

    @Override
    public final void onError(String message, int resultCode) {
        // Only messages for result codes -3 and -1 are kept
        if (resultCode == -3 || resultCode == -1) {
            owner.errorMessage = message;
        }
    }
}
