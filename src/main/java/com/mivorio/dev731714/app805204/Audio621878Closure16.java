/*
 * Listener that shows fetched metadata for one item on the activity. On an error with code -3 or
 * -1, it records the failing URL in the activity's lastBadUrl.
 */
package com.mivorio.dev731714.app805204;

final class Audio621878Closure16 implements MetadataFetchTask.DownloadListener2 {
   final com.mivorio.dev731714.app805204.Audio621878 activity;
   final AudioItem item;

   Audio621878Closure16(Audio621878 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.activity.lastBadUrl = url;
      }

   }
}
