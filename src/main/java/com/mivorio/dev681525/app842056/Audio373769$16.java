/*
 * Forwards track info fetched for one AudioItem to the Audio373769 activity, and stores the
 * message for two specific error ids in lastBadHtml.
 */
package com.mivorio.dev681525.app842056;

final class Audio373769$16 implements ShoutcastInfoTask.DownloadListener
		{
		final Audio373769 audio;
		final AudioItem item;

		Audio373769$16(Audio373769 activity, AudioItem item)
		{
		this.audio = activity; this.item = item;
		}

@Override
public final void onTrackInfo(TrackInfo info)
		{
		this.audio.postTrackInfo(this.item, info);
		}

@Override
public final void onError(String message, int errorId)
		{
		if ((errorId == ShoutcastInfoTask.NOT_A_STATUS_PAGE) || (errorId == ShoutcastInfoTask.NO_ANSWER))
		this.audio.lastBadHtml = message;
		}
		}
