/*
 * Fills the activity's track-info fields for one audio item from looked-up metadata, then opens
 * the track-info dialog.
 */
package com.mivorio.dev681525.app842056;

final class Audio373824$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before the fields are reset, so it is gone before dialog 2 is shown.
        activity.removeDialog(3);
        Audio373824.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is emptied on this path whatever the metadata holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio373824.refreshTrackInfoViews(activity);
        // prepareTrackInfoDialog runs only after the fields, views and flag are set.
        activity.showingTrackInfo = true;
        Audio373824.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    Audio373824$17(Audio373824 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio373824 activity;
    final AudioItem item;
}
