package com.mivorio.dev681525.app842056;

/**
 * Fallback when no metadata is available. The title and description come from the item, and every
 * other field is emptied.
 */
final class Audio373804$18 implements Runnable {
	final Audio373804 this$0;
	final AudioItem val$item;
	
	Audio373804$18(Audio373804 audio, AudioItem item) {
		super();
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio373804.access$5300(this.this$0);
		Audio373804.access$5500(this.this$0);
		// Fields are reset so that nothing from a previously shown track stays in the dialog.
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio373804.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
