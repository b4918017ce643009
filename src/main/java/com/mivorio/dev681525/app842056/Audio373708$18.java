/*
 * Fallback that shows dialog 2 with only the item's title and description and every metadata field
 * blank, after removing dialog 3.
 */
package com.mivorio.dev681525.app842056;

final class Audio373708$18 implements Runnable {
	final Audio373708 outer;
	final AudioItem item;

	Audio373708$18(final Audio373708 activity, final AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio373708.access$5300(outer);
		// Unlike the metadata callback, access$5500 runs here before the fields are filled.
		Audio373708.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio373708.access$5100(outer);
		outer.infoDialogShown = true;
		outer.showDialog(2);
	}
}
