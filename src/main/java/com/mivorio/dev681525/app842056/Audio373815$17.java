/*
 * Fills the outer instance's track-info fields for one AudioItem from the metadata, blanking
 * artist, album and year when it is null, then shows dialog 2. The fields and views are updated
 * before prepareTrackInfoDialog and showDialog run, so the dialog is built from the new values.
 */
package com.mivorio.dev681525.app842056;

// Referenced classes of package com.mivorio.dev681525.app842056:
//            Audio373815, TrackMetadata, AudioItem, TrackInfoCallback

final class Audio373815$17 implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = audioItem.title;
        if(metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This callback never has Shoutcast text, so that field is always cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    Audio373815$17(Audio373815 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    final Audio373815 outer;
    final AudioItem audioItem;
}
