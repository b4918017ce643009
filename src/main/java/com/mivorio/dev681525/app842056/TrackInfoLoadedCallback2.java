package com.mivorio.dev681525.app842056;

/**
 * Callback that sets the appropriate data into local fields after track info is downloaded
 * and parsed.
 *
 */
final class TrackInfoLoadedCallback2 implements TrackInfoCallback 
{
	final Audio373830 outer;
	final AudioItem item;
	
	TrackInfoLoadedCallback2(Audio373830 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) 
	{
		// Dismiss the progress dialog before showing the new dialog...
		outer.removeDialog(3);
		
		outer.stopAudio();

		// Title and URL always come from the item. Only artist, album and genre come from the
		// metadata.
		outer.trackTitle = item.title;
		if (metadata != null)
		{
			outer.trackArtist = metadata.artist;
			outer.trackAlbum = metadata.album;
			outer.trackGenre = metadata.genre;
		}
		else
		{
			// Null metadata blanks these fields, so values from a previous track never show.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = item.url;
		
		outer.setIconAndTitle();
		
		outer.showingTrackInfo = true;
		
		outer.showTrackInfoView();
		
		// Show the track info dialog...
		outer.showDialog(2);
	}
}
