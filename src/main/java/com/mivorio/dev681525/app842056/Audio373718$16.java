/*
 * Forwards track info for one AudioItem to Audio373718.access$3300 and records some error messages
 * on the activity.
 */
package com.mivorio.dev681525.app842056;

final class Audio373718$16 implements ShoutcastInfoTask.DownloadListener {
	final Audio373718 outer;
	final AudioItem item;

	Audio373718$16(final Audio373718 activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo bundle) {
		Audio373718.access$3300(outer, item, bundle);
	}

	@Override
	public final void onError(final String message, final int icyErrorCode) {
		// Any other error code leaves trackInfoError unchanged.
		if ((icyErrorCode == -3) || (icyErrorCode == -1)) {
			outer.trackInfoError = message;
		}
	}
}
