/*
 * Relays metadata results for one item to its Audio622074 screen: track info goes to
 * showStreamMetadata, and an error message is kept in trackInfoError only for codes -3 and -1,
 * other errors being ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio622074Closure16 implements MetadataFetchTask.Listener
{
   final AudioItem item;
   final Audio622074 audio;
   Audio622074Closure16(final Audio622074 audio, final AudioItem item)
   {

      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackMetadata tv)
   {
      Audio622074.showStreamMetadata(this.audio, item, tv);
   }

   @Override
   public final void onTrackError(final String errorMessage, final int code)
   {
      if ((code == -3) || (code == -1))
      {
         audio.trackInfoError = errorMessage;
      }
   }
}
