/*
 * Callback for arriving AudioItem metadata that removes dialog 3, fills the activity's track
 * fields from the item and metadata, marks track info as shown and opens dialog 2.
 */
package com.mivorio.dev681525.app842056;

final class Audio373739$17
	implements TrackInfoCallback
{
	final Audio373739 audio;
	final AudioItem item;

	Audio373739$17(Audio373739 activity, AudioItem item)
	{
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackmetadata)
	{
		audio.removeDialog(3);
		Audio373739.access$5300(audio);
		audio.trackTitle = item.title;
		if (trackmetadata != null)
		{
			audio.trackArtist = trackmetadata.artist;
			audio.trackAlbum = trackmetadata.album;
			audio.trackYear = trackmetadata.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio373739.access$5100(audio);
		audio.trackInfoShown = true;
		Audio373739.access$5500(audio);
		audio.showDialog(2);
	}
}
