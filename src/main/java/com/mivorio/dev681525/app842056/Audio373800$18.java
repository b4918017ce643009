/*
 * Runnable that shows dialog 2 for one item using only its own title and description, with all
 * other fields empty.
 */
package com.mivorio.dev681525.app842056;

final class Audio373800$18 implements Runnable {
	final Audio373800 owner;
	final AudioItem item;

	Audio373800$18(Audio373800 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike the metadata callback, the dialog is prepared before the fields are set, and
		// refreshTrackInfoViews then pushes them to the views.
		owner.prepareTrackInfoDialog();

		// No metadata available: show only the item's own title and description
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
