package com.mivorio.dev681525.app842056;

import android.widget.Toast;

/**
 * Task that displays an "Unable to get track info" message to the user.
 */
final class UnableToGetTrackInfoTask implements Runnable 
{
	final Audio373830 outer;
	
	UnableToGetTrackInfoTask(Audio373830 outer)
	{
		this.outer = outer; 
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() 
	{
		// Every track info outcome removes dialog 3 first, so the toast never appears beneath it.
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
