/*
 * Shows the outer activity's track-info dialog with only the item's title and description, leaving
 * artist, album, year and the Shoutcast field empty.
 */
package com.mivorio.dev681525.app842056;

// Shows the track info dialog with only the item's title and description.
final class Audio373775$18 implements Runnable {
    final Audio373775 outer;

    final AudioItem item;

    Audio373775$18(Audio373775 audio, AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio373775.clearTrackInfo(this.outer);
        // Here prepareTrackInfoDialog runs before the fields are set, while in Audio373775$17 it
        // runs after the views are refreshed.
        Audio373775.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        Audio373775.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
