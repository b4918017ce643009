/*
 * Fallback that opens track-info dialog 2 with only the item's title and description; all other
 * fields are blank. Unlike the metadata callback, it prepares the dialog before filling the
 * fields.
 */
package com.mivorio.dev681525.app842056;

final class Audio373792$18 implements Runnable {
	final Audio373792 audio;
	final AudioItem item;

	Audio373792$18(Audio373792 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio373792.clearTrackInfo(audio);
		Audio373792.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio373792.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
