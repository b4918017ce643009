package com.mivorio.dev681525.app842056;

/**
 * Task that shows the track info dialog with empty track info for the specified track.
 */
final class EmptyTrackInfoTask implements Runnable 
{
	final Audio373830 outer;
	final AudioItem item;
	
	EmptyTrackInfoTask(Audio373830 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() 
	{
		outer.removeDialog(3);

		outer.stopAudio();

		outer.showTrackInfoView();

		// Same field values as a callback with null metadata, so both paths show an identical
		// empty dialog.
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = item.url;
		
		outer.setIconAndTitle();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
