/*
 * Listens to one Shoutcast lookup for one item. When the lookup reports no status page or no
 * answer, it keeps the returned HTML on the activity; otherwise it passes the received track info
 * to showTrackInfoLater.
 */
package com.mivorio.dev681525.app842056;

final class Audio373783$16 implements ShoutcastInfoTask.DownloadListener {
	final AudioItem item;
	final Audio373783 outer;

	@Override
	public final void onError(String html, int trackError) {
		if (trackError == ShoutcastInfoTask.NOT_A_STATUS_PAGE
				|| trackError == ShoutcastInfoTask.NO_ANSWER)
			outer.lastBadHtml = html;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.showTrackInfoLater(item, ti);
	}

	Audio373783$16(Audio373783 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}
}
