/*
 * Runnable for an item without metadata: it removes dialog 3, clears the old info and stops
 * progress refresh. It then sets only the title and description, empties the other fields and
 * shows dialog 2.
 */
package com.mivorio.dev681525.app842056;

final class Audio373772$18 implements Runnable {

	final Audio373772 audio;
	final AudioItem item;
	
	Audio373772$18(Audio373772 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
        audio.cancelRefreshProgress();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
