/*
 * Callback that closes dialog 3 and opens the track-info dialog 2 for one item. Title and
 * description come from the item; artist, album and year come from the metadata, or are empty when
 * it is null. The Shoutcast field is always blank.
 */
package com.mivorio.dev681525.app842056;

final class Audio373792$17 implements TrackInfoCallback {
	final Audio373792 audio;
	final AudioItem item;

	Audio373792$17(Audio373792 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		audio.removeDialog(3);
		Audio373792.clearTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// Null metadata still opens the dialog, with these three fields shown empty.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio373792.refreshTrackInfoViews(audio);
		// Every field is set before showingTrackInfo becomes true and dialog 2 is shown.
		audio.showingTrackInfo = true;

		Audio373792.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
