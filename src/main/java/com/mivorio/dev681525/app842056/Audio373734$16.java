/*
 * Passes Shoutcast track info for one AudioItem to its owner for display; a not-a-status-page or
 * no-answer error stores the returned HTML in owner.lastBadHtml, and other error codes are
 * ignored.
 */
package com.mivorio.dev681525.app842056;

final class Audio373734$16 implements ShoutcastInfoTask.DownloadListener {
	final Audio373734 owner;
	final AudioItem item;

	Audio373734$16(Audio373734 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int resultCode) {
		if (resultCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE || resultCode == ShoutcastInfoTask.NO_ANSWER) {
			owner.lastBadHtml = html;
		}
	}
}
