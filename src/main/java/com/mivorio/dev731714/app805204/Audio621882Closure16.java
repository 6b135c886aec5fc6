package com.mivorio.dev731714.app805204;

/**
 * Listener for one item's metadata download; it passes the result back to the activity for that
 * item.
 */
final class Audio621882Closure16
  implements MetadataFetchTask.DownloadListener2
{
  final Audio621882 activity;
  final AudioItem item;

  Audio621882Closure16(Audio621882 paramAudio621882, AudioItem paramAudioItem)
  {
    this.activity = paramAudio621882;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // For error codes -3 and -1 the returned text is kept as lastBadHtml; other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    Audio621882.showStreamMetadata(this.activity, this.item, paramTrackMetadata);
  }
}
