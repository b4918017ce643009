/*
 * Callback that fills the activity's track fields from optional metadata and the item's own title
 * and description, then shows dialog 2.
 */
package com.mivorio.dev681525.app842056;

final class Audio373800$17 implements TrackInfoCallback {
	final Audio373800 owner;
	final AudioItem item;

	Audio373800$17(Audio373800 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata _md) {
		// Clearing first keeps fields from an earlier track out of this one.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;

		// Fill in other fields if available
		if (_md != null) {
			owner.trackArtist = _md.artist;
			owner.trackAlbum = _md.album;
			owner.trackYear = _md.year;
		} else {
			// Null metadata sets these to empty strings instead of null.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
