/*
 * Swaps dialog 3 for dialog 2 showing only the item's title and description, with artist, album,
 * year and Shoutcast left empty; unlike the metadata callback, it prepares the dialog before
 * filling the fields.
 */
package com.mivorio.dev681525.app842056;

final class Audio373734$18 implements Runnable {
	final Audio373734 owner;
	final AudioItem item;

	Audio373734$18(Audio373734 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
