/*
 * Passes a successful track info download for the bound item on to Audio373812.showTrackInfo.
 */
package com.mivorio.dev681525.app842056;

final class TrackLoadListenerAdapter implements ShoutcastInfoTask.DownloadListener {
	final Audio373812 audio;
	final AudioItem audioItem;
		
	TrackLoadListenerAdapter(Audio373812 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio373812.showTrackInfo(audio, audioItem, trackInfo);
	}

	@Override
	public final void onError(String detail, int code) {
		// Only codes -3 and -1 store the detail text in lastBadHtml; any other error code is
		// dropped with no feedback.
		if (code == -3 || code == -1)
			audio.lastBadHtml = detail;
	}
}
