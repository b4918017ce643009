package com.mivorio.dev681525.app842056;

final class TrackLoadListenerAdapter implements TrackInfoDownloader.DownloadListener {
	final Audio373812 audio;
	final AudioItem audioItem;
		
	TrackLoadListenerAdapter(Audio373812 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadComplete(TrackInfo trackInfo) {
		Audio373812.showTrackInfo(audio, audioItem, trackInfo);
	}

	@Override
	public final void onDownloadError(String detail, int code) {
		// Only codes -3 and -1 keep the detail as lastBadHtml. Other errors leave it unchanged.
		if (code == -3 || code == -1)
			audio.lastBadHtml = detail;
	}
}
