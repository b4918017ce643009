/*
 * Callback that closes dialog 3 and fills the track info from the item's title and description
 * plus the metadata's artist, album and year, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev681525.app842056;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio373812 audio;
	final AudioItem audioItem;

	TrackInfoLoadedCallback(Audio373812 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		audio.removeDialog(3);

		Audio373812.clearTrackInfo(audio);

		audio.trackInfoTitle = audioItem.title;

		// When the metadata is null the display still opens, with artist, album and year blank
		// rather than null.
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		Audio373812.refreshTrackInfoViews(audio);

		audio.showingTrackInfo = true;
		Audio373812.prepareTrackInfoDisplay(audio);
		audio.showDialog(2);
	}
}
