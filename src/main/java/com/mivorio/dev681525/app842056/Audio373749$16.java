package com.mivorio.dev681525.app842056;

/**
 * Download listener bound to one activity and one audio item.
 */
final class Audio373749$16
  implements ShoutcastInfoTask.DownloadListener
{
  final Audio373749 this$0;
  final AudioItem val$item;

  Audio373749$16(Audio373749 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    Audio373749.deliverTrackInfo(this.this$0, this.val$item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Keep the error text for these error codes.
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
  }
}
