/*
 * Download listener for one item: it passes track info on to Audio373772.showTrackInfo, and stores
 * the returned HTML in lastBadHtml only for error codes -3 and -1.
 */
package com.mivorio.dev681525.app842056;

final class Audio373772$16 implements ShoutcastInfoTask.DownloadListener {

	final Audio373772 audio;
	final AudioItem item;

	Audio373772$16(Audio373772 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.lastBadHtml = html;
		}
	}

}
