package com.mivorio.dev681525.app842056;

final class  Audio373777$17
    implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this$0.removeDialog(3);
        Audio373777.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // A null metadata clears artist, album and year to empty strings rather than keeping
        // earlier values.
        if (null != metadata) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here; title and description come from the item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio373777.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio373777.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audio373777 this$0;
    final AudioItem item;

    Audio373777$17(Audio373777 audio373777, AudioItem audioitem) {
        super();
        this$0 = audio373777;
        item = audioitem;
    }
}
