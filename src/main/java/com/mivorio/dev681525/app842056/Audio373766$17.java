package com.mivorio.dev681525.app842056;

final class Audio373766$17 implements TrackInfoCallback {

    final Audio373766 activity;
    final AudioItem item;

    Audio373766$17(final Audio373766 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Every field is filled and refreshTrackInfoViews is called before showDialog(2), so the
        // dialog reads the new values.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoDescription = item.description;
        // With no metadata, artist, album and year are blank instead of keeping values from an
        // earlier track. The Shoutcast text is always blank here.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoTitle = item.title;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
