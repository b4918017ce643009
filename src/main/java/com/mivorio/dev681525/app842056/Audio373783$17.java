/*
 * Fills the activity's track info fields from the item and the optional metadata, refreshes the
 * views, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev681525.app842056;

final class Audio373783$17 implements TrackInfoCallback
{
    final Audio373783 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with blank artist, album and year.
        if(trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Refreshes the views, so it is called only after every field is set.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    Audio373783$17(Audio373783 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
}
