/*
 * Callback that fills the track-info fields of the Audio373804 instance from the item and the
 * returned metadata, then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev681525.app842056;

final class Audio373804$17 implements TrackInfoCallback {
	final Audio373804 activity;
	final AudioItem item;
	
	Audio373804$17(Audio373804 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		Audio373804.clearTrackInfo(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio373804.refreshTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		Audio373804.prepareTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
