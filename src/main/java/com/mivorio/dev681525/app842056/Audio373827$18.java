/*
 * Shows the track-info dialog for one AudioItem with only its title and description, and leaves
 * artist, album, year and the Shoutcast field empty. It takes the same steps as the metadata
 * callback but needs no lookup result, and it prepares the dialog before setting the fields.
 */
package com.mivorio.dev681525.app842056;

final class Audio373827$18 implements Runnable {
    final Audio373827 audio;
    final AudioItem item;

    Audio373827$18(final Audio373827 activity, final AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio373827.clearTrackInfo(this.audio);
        Audio373827.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio373827.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
