package com.mivorio.dev681525.app842056;

final class Audio373783$18
    implements Runnable
{

    final Audio373783 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fills the dialog from the item alone. The scroll position is reset right after clearing,
        // before the fields are set.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio373783$18(Audio373783 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
}
