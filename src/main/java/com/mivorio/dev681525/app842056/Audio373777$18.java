/*
 * Runnable that shows the track-info dialog for an item with only its title and description,
 * leaving artist, album, year and Shoutcast empty.
 */
package com.mivorio.dev681525.app842056;

final class  Audio373777$18
    implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio373777.clearTrackInfo(activity);
        // Here the dialog is prepared before the fields are filled, whereas the metadata callback
        // prepares it after refreshing the views.
        Audio373777.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio373777.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio373777 activity;
    final AudioItem item;

    Audio373777$18(Audio373777 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
