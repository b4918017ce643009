package com.mivorio.dev681525.app842056;

final class Audio373824$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio373824.clearTrackInfo(activity);
        // Unlike the metadata callback, prepareTrackInfoDialog runs here before the track fields are
        // filled in; artist, album and year are always empty.
        Audio373824.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio373824.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio373824$18(Audio373824 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio373824 activity;
    final AudioItem item;
}
