/*
 * Runnable that closes dialog 3, clears and fills an Audio373812's track info from the item's
 * title and description with the other fields blank, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev681525.app842056;

final class ReloadAudioTask implements Runnable {
	final Audio373812 audio;
	final AudioItem audioItem;

	ReloadAudioTask(Audio373812 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Audio373812.clearTrackInfo(audio);

		Audio373812.prepareTrackInfoDisplay(audio);

		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		Audio373812.refreshTrackInfoViews(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
