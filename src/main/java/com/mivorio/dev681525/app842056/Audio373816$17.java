/*
 * Callback that fills the owner's track-info fields for one AudioItem, removing dialog 3 and then
 * showing dialog 2. Title and description always come from the item. Artist, album and year come
 * from the metadata, or are blanked when it is null, and the Shoutcast field is always blanked.
 */
package com.mivorio.dev681525.app842056;

final class Audio373816$17 implements TrackInfoCallback {
    final Audio373816 owner;

    Audio373816$17(Audio373816 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata ms) {
        owner.removeDialog(3);
        Audio373816.resetTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;

        if (ms != null) {
            owner.trackInfoArtist = ms.artist;
            owner.trackInfoAlbum = ms.album;
            owner.trackInfoYear = ms.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.trackInfoShowing = true;
        Audio373816.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    private final AudioItem item;
}
