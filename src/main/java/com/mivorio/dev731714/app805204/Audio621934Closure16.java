/*
 * Receives metadata download results for one audio item: metadata goes to
 * Audio621934.showStreamMetadata with that item, an error with code -3 or -1 records the URL in
 * the activity's lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621934Closure16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio621934 activity;
  final AudioItem item;

  Audio621934Closure16(Audio621934 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio621934.showStreamMetadata(this.activity, this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1))
    {
      this.activity.lastBadHtml = url;
    }
  }
}
