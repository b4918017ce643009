/*
 * Listener that passes fetched track info to the Audio373804 instance and keeps the returned page
 * in lastBadHtml for a NOT_A_STATUS_PAGE or NO_ANSWER error; other error codes are ignored.
 */
package com.mivorio.dev681525.app842056;

final class Audio373804$16 implements ShoutcastInfoTask.DownloadListener {
	final Audio373804 activity;
	final AudioItem item;
	
	Audio373804$16(Audio373804 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}
	
	@Override
	public final void onError(String page, int error) {
		if (error == ShoutcastInfoTask.NOT_A_STATUS_PAGE || error == ShoutcastInfoTask.NO_ANSWER) {
			this.activity.lastBadHtml = page;
		}
	}
}
