package com.mivorio.dev681525.app842056;

/**
 * Handles the event that gets triggered when track info is downloaded.
 *
 */
final class TrackInfoDownloadListener implements ShoutcastInfoTask.DownloadListener 
{
	private final Audio373830 outer;
	private final AudioItem item;
	
	TrackInfoDownloadListener(Audio373830 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		// Forwards every result with the item it was requested for.
		outer.handleTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String error, int errorCode) 
	{
		// Only these two codes store the message. Any other code leaves trackInfoError unchanged.
		switch (errorCode)
		{
			// Remember the error message for these error codes...
			case -3:
			case -1:
				outer.trackInfoError = error;
				break;
		}
	}
}
