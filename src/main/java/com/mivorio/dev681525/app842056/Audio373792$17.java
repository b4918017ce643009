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
		Audio373792.access$5300(audio);
		audio.title = item.title;
		if (trackInfo != null) {
			audio.artist = trackInfo.artist;
			audio.album = trackInfo.album;
			audio.year = trackInfo.year;
		} else {
			audio.artist = "";
			audio.album = "";
			audio.year = "";
		}
		audio.description = "";
		audio.trackType = item.trackType;

		Audio373792.access$5100(audio);
		// Every field is set before infoLoaded becomes true and dialog 2 is shown.
		audio.infoLoaded = true;

		Audio373792.access$5500(audio);
		audio.showDialog(2);
	}
}
