package com.mivorio.dev681525.app842056;

final class Audio373804$17 implements TrackInfoCallback {
	final Audio373804 this$0;
	final AudioItem val$item;
	
	Audio373804$17(Audio373804 audio, AudioItem item) {
		super();
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audio373804.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// When metadata is null, artist, album and year become empty strings rather than null.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Cleared so that an earlier stream's Shoutcast text is not shown for this item.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio373804.access$5100(this.this$0);
		// Set before showDialog(2) so that the dialog code sees the flag.
		this.this$0.showingTrackInfo = true;
		Audio373804.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
