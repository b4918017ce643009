/*
 * Callback that fills the owning screen's track-info fields from the given metadata, or with empty
 * strings if it is null, and then shows the info dialog.
 */
package com.mivorio.dev681525.app842056;

final class Audio373725$17 implements TrackInfoCallback {
    final Audio373725 outer;
    final AudioItem audioItem;

    Audio373725$17(Audio373725 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // The fields are assigned before updateTrackInfoText so the text is built from the new
        // values and not from the ones just reset.
        outer.removeDialog(3);
        Audio373725.resetTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio373725.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Audio373725.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
