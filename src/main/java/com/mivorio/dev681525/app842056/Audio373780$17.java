/*
 * When metadata arrives, closes dialog 3, fills the activity's track-info fields from the item and
 * the metadata, and then shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev681525.app842056;

final class Audio373780$17 implements TrackInfoCallback {
    final Audio373780 activity;
    final AudioItem item;

    Audio373780$17(Audio373780 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio373780.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year are set to empty strings, so only the item's
        // title and description carry content.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio373780.access$5100(this.activity);
        // The flag is set before showDialog(2) so the activity knows the dialog is track info.
        this.activity.showingTrackInfo = true;
        Audio373780.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
