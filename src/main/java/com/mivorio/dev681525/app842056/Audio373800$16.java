/*
 * Listener that passes the stream info for one audio item to the owning activity's track-info
 * display and may keep the returned HTML on failure.
 */
package com.mivorio.dev681525.app842056;

final class Audio373800$16 implements ShoutcastInfoTask.DownloadListener {

	final Audio373800 owner;
	final AudioItem item;
	Audio373800$16(Audio373800 activity, AudioItem item) { this.owner = activity; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo _info) {
		owner.showTrackInfo(item, _info);
	}

	@Override
	public final void onError(String html, int error) {
		// Only these two error codes keep their message
		if (error == ShoutcastInfoTask.NOT_A_STATUS_PAGE || error == ShoutcastInfoTask.NO_ANSWER) {
			// Other error codes leave any HTML stored earlier untouched.
			owner.lastBadHtml = html;
		}
	}

}
