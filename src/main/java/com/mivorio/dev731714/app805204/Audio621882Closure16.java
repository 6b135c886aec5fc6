/*
 * Receives metadata fetch results for one item, showing received metadata on the activity and
 * recording the URL on error codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621882Closure16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio621882 activity;
  final AudioItem item;

  Audio621882Closure16(Audio621882 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = url;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio621882.showStreamMetadata(this.activity, this.item, metadata);
  }
}
