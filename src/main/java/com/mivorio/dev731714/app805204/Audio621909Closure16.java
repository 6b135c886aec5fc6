/*
 * Sends the metadata for one item to Audio621909.showStreamMetadata and, on some errors, stores
 * the returned html on the activity.
 */
package com.mivorio.dev731714.app805204;

final class Audio621909Closure16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio621909 activity;
  final AudioItem item;

  Audio621909Closure16(Audio621909 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio621909.showStreamMetadata(this.activity, this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the html in lastBadHtml; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }
}
