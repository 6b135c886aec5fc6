/*
 * Passes one audio item's metadata-fetch results to its Audio621893 owner: metadata goes to
 * showStreamMetadata, error codes -3 and -1 store the message in owner.lastBadHtml, and any other
 * code is ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621893Closure16 implements MetadataFetchTask.DownloadListener2 {
  final Audio621893 owner;
  final AudioItem item;
  
  Audio621893Closure16(Audio621893 audio, AudioItem item)
  {
    owner = audio;this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio621893.showStreamMetadata(owner, item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      owner.lastBadHtml = message;
    }
  }
}
