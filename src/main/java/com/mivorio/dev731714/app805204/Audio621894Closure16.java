/*
 * Receives the result of a metadata fetch for one AudioItem and hands the track info to
 * Audio621894 to show. For status codes -3 and -1 it stores the message as the owner's metadata
 * error and ignores the other codes.
 */
package com.mivorio.dev731714.app805204;

import com.mivorio.dev731714.app805204.MetadataFetchTask.ResultListener;

final class Audio621894Closure16 implements ResultListener {
   final Audio621894 owner;
   final AudioItem item;

   Audio621894Closure16(Audio621894 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo) {
      Audio621894.showStreamMetadata(this.owner, this.item, trackInfo);
   }

   @Override
   public final void onStatus(String message, int code) {
      if(code == -3 || code == -1) {
         this.owner.metadataErrorMessage = message;
      }

   }
}
