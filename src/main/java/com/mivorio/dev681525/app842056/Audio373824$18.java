package com.mivorio.dev681525.app842056;

final class Audio373824$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio373824.access$5300(this$0);
        // Unlike the metadata callback, access$5500 runs here before the track fields are filled
        // in; artist, album and year are always empty.
        Audio373824.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio373824.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio373824$18(Audio373824 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    final Audio373824 this$0;
    final AudioItem item;
}
