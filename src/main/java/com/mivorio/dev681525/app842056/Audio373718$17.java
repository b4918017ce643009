/*
 * Fills the activity's info fields from the item plus the metadata, blanking artist, album and
 * genre when the metadata is null, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev681525.app842056;

final class Audio373718$17 implements TrackInfoCallback {
	final Audio373718 outer;
	final AudioItem item;

	Audio373718$17(final Audio373718 activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata infoBundle) {
		outer.removeDialog(3);
		Audio373718.access$5300(outer);
		outer.infoTitle = item.title;
		if (infoBundle != null) {
			outer.infoArtist = infoBundle.artist;
			outer.infoAlbum = infoBundle.album;
			outer.infoGenre = infoBundle.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio373718.access$5100(outer);
		// Here access$5500 runs after the shown flag is set.
		outer.infoDialogShown = true;
		Audio373718.access$5500(outer);
		outer.showDialog(2);
	}
}
