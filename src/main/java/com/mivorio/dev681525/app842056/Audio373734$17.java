/*
 * Closes dialog 3, resets the owner's track info and fills it from the item and the metadata,
 * using empty artist, album and year when the metadata is null, then refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev681525.app842056;

final class Audio373734$17 implements TrackInfoCallback {
	final Audio373734 owner;
	final AudioItem item;

	Audio373734$17(Audio373734 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
