/*
 * Runnable that removes dialog 3 and then shows dialog 2 for one AudioItem with only its title and
 * description, setting the artist, album, year and Shoutcast fields empty. Unlike the metadata
 * callback, it calls prepareTrackInfoDialog before the fields are filled.
 */
package com.mivorio.dev681525.app842056;

final class Audio373816$18 implements Runnable {
    final Audio373816 owner;

    Audio373816$18(Audio373816 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio373816.resetTrackInfoFields(owner);
        Audio373816.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
}
