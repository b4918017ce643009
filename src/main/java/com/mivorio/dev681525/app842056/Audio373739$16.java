/*
 * Download listener bound to one Audio373739 and AudioItem: it passes track info to
 * Audio373739.access$3300, and stores the message of errors with code -3 or -1 in trackInfoError.
 */
package com.mivorio.dev681525.app842056;

final class Audio373739$16
	implements ShoutcastInfoTask.DownloadListener
{
	final Audio373739 audio;
	final AudioItem item;

	Audio373739$16(Audio373739 activity, AudioItem item)
	{
		audio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		Audio373739.access$3300(audio, item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			audio.trackInfoError = s;
		}
	}
}
