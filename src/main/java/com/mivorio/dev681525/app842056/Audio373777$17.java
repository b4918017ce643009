/*
 * Callback that fills the activity's track-info fields from the item and the received metadata,
 * refreshes the views, prepares the dialog, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev681525.app842056;

final class  Audio373777$17
    implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        activity.removeDialog(3);
        // Clearing first means no field from an earlier item is left in place.
        Audio373777.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (null != metadata) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on this path in both cases.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio373777.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio373777.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final Audio373777 activity;
    final AudioItem item;

    Audio373777$17(Audio373777 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
