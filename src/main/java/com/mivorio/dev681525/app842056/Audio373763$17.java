/*
 * Fills the activity's track-info fields for one item when metadata arrives, then shows dialog 2
 * after removing dialog 3 and the loading state. Title and description always come from the item;
 * artist, album and year come from the metadata.
 */
package com.mivorio.dev681525.app842056;

final class Audio373763$17 implements TrackInfoCallback {
    final Audio373763 activity;
    final AudioItem   item;

    Audio373763$17(Audio373763 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.hideLoadingState();
        // Reset first so no field from an earlier track survives.
        activity.resetTrackInfoFields();
        activity.trackTitle = item.title;
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
