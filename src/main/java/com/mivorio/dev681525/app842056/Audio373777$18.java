package com.mivorio.dev681525.app842056;

final class  Audio373777$18
    implements Runnable {
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio373777.access$5300(this$0);
        Audio373777.access$5500(this$0);
        // Only the item's title and description are filled; artist, album, year and Shoutcast are
        // cleared.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio373777.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.showDialog(2);
    }

    final Audio373777 this$0;
    final AudioItem item;

    Audio373777$18(Audio373777 audio373777, AudioItem audioitem) {
        super();
        this$0 = audio373777;
        item = audioitem;
    }
}
