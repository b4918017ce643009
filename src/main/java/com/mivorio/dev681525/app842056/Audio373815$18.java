package com.mivorio.dev681525.app842056;

// Referenced classes of package com.mivorio.dev681525.app842056:
//            Audio373815, AudioItem

final class Audio373815$18 implements Runnable {

    Audio373815$18(Audio373815 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description. Unlike the metadata callback, it runs
        // prepareTrackInfoDialog before the fields and showingTrackInfo are set.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio373815 outer;
    final AudioItem audioItem;
}
