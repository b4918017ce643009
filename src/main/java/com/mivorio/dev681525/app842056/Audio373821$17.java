/*
 * Callback that removes dialog 3, dismisses loading, clears the track-info fields on the
 * Audio373821 instance, fills them from the item and the metadata, refreshes the views, marks the
 * info as showing and shows dialog 2.
 */
package com.mivorio.dev681525.app842056;

final class Audio373821$17
    implements TrackInfoCallback
{

    final Audio373821 audio;
    final AudioItem item;

    Audio373821$17(Audio373821 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        Audio373821.dismissLoading(audio);
        Audio373821.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings rather than null.
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio373821.updateTrackInfoViews(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
