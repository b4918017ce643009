package com.mivorio.dev681525.app842056;

final class Audio373780$17 implements TrackInfoCallback {
    final /* synthetic */ Audio373780 val$activity;
    final /* synthetic */ AudioItem val$item;

    Audio373780$17(Audio373780 activity, AudioItem item) {
        this.val$activity = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.val$activity.removeDialog(3);
        Audio373780.access$5300(this.val$activity);
        this.val$activity.trackInfoTitle = this.val$item.title;
        // Without metadata the fields are blanked, so values from a previously shown track do not
        // carry over.
        if (metadata != null) {
            this.val$activity.trackInfoArtist = metadata.artist;
            this.val$activity.trackInfoAlbum = metadata.album;
            this.val$activity.trackInfoYear = metadata.year;
        } else {
            this.val$activity.trackInfoArtist = "";
            this.val$activity.trackInfoAlbum = "";
            this.val$activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for tracks handled here.
        this.val$activity.trackInfoShoutcast = "";
        this.val$activity.trackInfoDescription = this.val$item.description;
        Audio373780.access$5100(this.val$activity);
        // All track info fields and the flag are set before dialog 2 opens. Dialog 3 was removed
        // first.
        this.val$activity.showingTrackInfo = true;
        Audio373780.access$5500(this.val$activity);
        this.val$activity.showDialog(2);
    }
}
