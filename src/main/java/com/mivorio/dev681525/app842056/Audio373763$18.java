/*
 * Shows dialog 2 for one item with only its title and description, blanking artist, album, year
 * and shoutcast fields; it clears dialog 3 and the loading state first, as the metadata callback
 * does.
 */
package com.mivorio.dev681525.app842056;

final class Audio373763$18 implements Runnable {
    final Audio373763 activity;
    final AudioItem   item;

    Audio373763$18(Audio373763 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideLoadingState();
        activity.resetTrackInfoFields();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
