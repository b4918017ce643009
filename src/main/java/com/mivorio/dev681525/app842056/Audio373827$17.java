/*
 * Fills the track-info fields of Audio373827 for one AudioItem from a TrackMetadata result and
 * shows them. Dialog 3 is removed and old info is cleared. Title and description come from the
 * item, and artist, album and year come from the metadata. Dialog 2 is shown last.
 */
package com.mivorio.dev681525.app842056;

final class Audio373827$17 implements TrackInfoCallback {
    final Audio373827 audio;
    final AudioItem item;

    Audio373827$17(final Audio373827 activity, final AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio373827.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio373827.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        // The dialog is prepared only after the fields are set and the views refreshed, and before
        // dialog 2 is shown.
        Audio373827.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
