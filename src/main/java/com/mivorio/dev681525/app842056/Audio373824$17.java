package com.mivorio.dev681525.app842056;

final class Audio373824$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio373824.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // Null metadata leaves empty strings rather than nulls in the artist, album and year
        // fields.
        if(trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio373824.access$5100(this$0);
        // Set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio373824.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio373824$17(Audio373824 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    final Audio373824 this$0;
    final AudioItem item;
}
