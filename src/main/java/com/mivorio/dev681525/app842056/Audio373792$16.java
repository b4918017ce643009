package com.mivorio.dev681525.app842056;

final class Audio373792$16 implements ShoutcastInfoTask.DownloadListener {
	final Audio373792 audio;
	final AudioItem item;

	Audio373792$16(Audio373792 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(TrackInfo info) {
		Audio373792.access$3300(audio, item, info);
	}

	@Override
	public final void onDownloadError(String statusMsg, int statusCode) {
		// Only status codes -3 and -1 keep the message; other errors are ignored.
		if (statusCode == -3 || statusCode == -1) {
			audio.errorMessage = statusMsg;
		}
	}
}
