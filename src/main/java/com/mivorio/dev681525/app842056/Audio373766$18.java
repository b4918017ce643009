package com.mivorio.dev681525.app842056;

final class Audio373766$18 implements Runnable {

    final Audio373766 activity;
    final AudioItem item;

    Audio373766$18(final Audio373766 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the same dialog as the metadata callback, but with all metadata fields blank. The
        // dialog's scroll position is reset before the fields are filled.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoDescription = item.description;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoTitle = item.title;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
