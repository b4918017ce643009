/*
 * Listener for one ShoutcastInfoTask request tied to an activity and an item. It passes track info
 * to the activity's deliverTrackInfo and, only for NOT_A_STATUS_PAGE or NO_ANSWER errors, stores
 * the returned HTML in lastBadHtml.
 */
package com.mivorio.dev681525.app842056;

final class Audio373749$16
  implements ShoutcastInfoTask.DownloadListener
{
  final Audio373749 activity;
  final AudioItem item;

  Audio373749$16(Audio373749 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    Audio373749.deliverTrackInfo(this.activity, this.item, info);
  }

  /**
   * Other error codes are ignored and leave lastBadHtml unchanged.
   */
  @Override
  public final void onError(String html, int errorCode)
  {
    // Keep the error text for these error codes.
    if ((errorCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE) || (errorCode == ShoutcastInfoTask.NO_ANSWER))
      this.activity.lastBadHtml = html;
  }
}
