/*
 * Runnable that shows the track-info dialog with only the item's title and description and every
 * other field blank, after removing dialog 3.
 */
package com.mivorio.dev681525.app842056;

final class Audio373804$18 implements Runnable {
	final Audio373804 activity;
	final AudioItem item;
	
	Audio373804$18(Audio373804 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio373804.clearTrackInfo(this.activity);
		// Unlike the metadata callback, this prepares the dialog before the fields are filled; the
		// views are refreshed afterwards.
		Audio373804.prepareTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio373804.refreshTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
