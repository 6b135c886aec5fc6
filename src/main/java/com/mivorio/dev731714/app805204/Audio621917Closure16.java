/*
 * Passes stream metadata for one AudioItem to Audio621917.showStreamMetadata with its owner. On an
 * error it stores the message in owner.metadataError only for codes -3 and -1 and ignores every
 * other code.
 */
package com.mivorio.dev731714.app805204;

final class Audio621917Closure16 implements TrackMetadataRetriever.ResultListener
{
  final Audio621917 owner;
  final AudioItem item;

  Audio621917Closure16(Audio621917 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata metaData)
  {
    Audio621917.showStreamMetadata(owner, this.item, metaData);
  }

  @Override
  public final void onError(String errorMessage, int errorCode)
  {
    if (errorCode == -3 || errorCode == -1) {
      this.owner.metadataError = errorMessage;
    }
  }
}
