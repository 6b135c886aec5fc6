/*
 * Receives the result of a metadata fetch for one audio item on behalf of Audio622070, passing
 * metadata to its showStreamMetadata and keeping some error text on it.
 */
package com.mivorio.dev731714.app805204;

final class Audio622070Closure16 implements MetadataFetchTask.ResultListener {
   final Audio622070 outer;
   final AudioItem item;

   Audio622070Closure16(Audio622070 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackInfo2 metadata) {
      Audio622070.showStreamMetadata(this.outer, this.item, metadata);
   }

   @Override
   public final void onError(String extra, int errorReason) {
      // Only error reasons -3 and -1 keep the returned text
      if (errorReason == -3 || errorReason == -1) {
         this.outer.lastBadHtml = extra;
      }
   }
}
