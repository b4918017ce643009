/*
 * Fills the outer activity's track-info fields from an item and its optional metadata, then shows
 * the dialog. It removes dialog 3 first, clears and refreshes the views, and sets showingTrackInfo
 * before calling showDialog(2).
 */
package com.mivorio.dev681525.app842056;

// Shows the track info dialog for an item, using its metadata if there is any.
final class Audio373775$17 implements TrackInfoCallback {
    final Audio373775 outer;

    final AudioItem item;

    Audio373775$17(Audio373775 audio, AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metaData) {
        this.outer.removeDialog(3);
        Audio373775.clearTrackInfo(this.outer);

        this.outer.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty strings instead of keeping older
        // values.
        if (metaData != null) {
            this.outer.trackInfoArtist = metaData.artist;
            this.outer.trackInfoAlbum = metaData.album;
            this.outer.trackInfoYear = metaData.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        Audio373775.refreshTrackInfoViews(this.outer);

        this.outer.showingTrackInfo = true;
        Audio373775.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
