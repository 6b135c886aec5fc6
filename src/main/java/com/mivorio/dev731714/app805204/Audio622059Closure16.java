/*
 * Receives the result of a metadata fetch for one audio item and passes loaded metadata, with that
 * item, to the activity for display.
 */
package com.mivorio.dev731714.app805204;

final class Audio622059Closure16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio622059 activity;
  final AudioItem item;

  Audio622059Closure16(Audio622059 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata)
  {
    Audio622059.showStreamMetadata(this.activity, this.item, trackMetadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other code leaves errorMessage unchanged.
    if ((code == -3) || (code == -1))
      this.activity.errorMessage = message;
  }
}
