package com.mivorio.dev681525.app842056;

/**
 * Listener for one item's Shoutcast info fetch. It holds the activity and the item.
 */
final class Audio373804$16 implements ShoutcastInfoTask.DownloadListener {
	final Audio373804 this$0;
	final AudioItem val$item;
	
	Audio373804$16(Audio373804 audio, AudioItem item) {
		super();
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.showTrackInfo(this.val$item, trackInfo);
	}
	
	@Override
	public final void onError(String page, int error) {
		// The page is kept only for error codes -3 and -1. For other errors it is dropped.
		if (error == -3 || error == -1) {
			this.this$0.lastBadHtml = page;
		}
	}
}
