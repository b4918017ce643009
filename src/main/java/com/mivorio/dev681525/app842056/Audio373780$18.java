/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, clearing the
 * artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev681525.app842056;

final class Audio373780$18 implements Runnable {
    final Audio373780 activity;
    final AudioItem item;

    Audio373780$18(Audio373780 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio373780.access$5300(this.activity);
        // Unlike the metadata callback, this calls access$5500 before the fields are filled.
        Audio373780.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio373780.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
