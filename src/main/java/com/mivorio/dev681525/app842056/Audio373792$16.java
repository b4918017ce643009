/*
 * Listener for a Shoutcast info request about one item: track info is passed to the activity's
 * showTrackInfo, and the message from a non-status page or no answer is kept in lastBadHtml.
 */
package com.mivorio.dev681525.app842056;

final class Audio373792$16 implements ShoutcastInfoTask.DownloadListener {
	final Audio373792 audio;
	final AudioItem item;

	Audio373792$16(Audio373792 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String statusMsg, int statusCode) {
		if (statusCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE || statusCode == ShoutcastInfoTask.NO_ANSWER) {
			audio.lastBadHtml = statusMsg;
		}
	}
}
