/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and Shoutcast fields empty.
 */
package com.mivorio.dev681525.app842056;

final class Audio373725$18 implements Runnable {
    final Audio373725 outer;
    final AudioItem audioItem;

    Audio373725$18(Audio373725 audio, AudioItem item) {
        outer = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio373725.resetTrackInfo(outer);
        // Unlike the metadata callback, the dialog is prepared here before the fields are filled;
        // updateTrackInfoText still runs after them.
        Audio373725.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio373725.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
