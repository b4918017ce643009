/*
 * Fills the activity's track-info fields for one item from the returned metadata, clears the
 * Shoutcast field, refreshes the views, and then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev681525.app842056;

final class Audio373769$17 implements TrackInfoCallback
		{
		final Audio373769 audio;
		final AudioItem item;

		Audio373769$17(Audio373769 activity, AudioItem item)
		{
		this.audio = activity; this.item = item;
		}

@Override
public final void onTrackInfo(TrackMetadata trackMetadata)
		{
		this.audio.removeDialog(3);
		Audio373769.clearTrackInfo(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata blanks the artist, album and year instead of keeping values from an
		// earlier item.
		if (trackMetadata != null)
		{
		this.audio.trackInfoArtist = trackMetadata.artist;
		this.audio.trackInfoAlbum = trackMetadata.album;
		this.audio.trackInfoYear = trackMetadata.year;
		}
		else
		{
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio373769.refreshTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		Audio373769.prepareTrackInfoDialog(this.audio);
		this.audio.showDialog(2);
		}
		}
