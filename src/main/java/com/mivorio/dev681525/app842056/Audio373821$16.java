/*
 * Download listener that passes fetched TrackInfo with the item to Audio373821.showTrackInfo; on
 * error it stores the string in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.mivorio.dev681525.app842056;

final class Audio373821$16
    implements ShoutcastInfoTask.DownloadListener
{

    final Audio373821 audio;
    final AudioItem item;

    Audio373821$16(Audio373821 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Audio373821.showTrackInfo(audio, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }
}
