/*
 * Callback that copies a track-info result for one item into the activity's track-info fields,
 * removes dialog 3 and then shows dialog 2. It clears pendingItem and pendingTask and resets the
 * scroll position to 0. When info is null it fills artist, album and year with empty strings,
 * while title and description always come from the item.
 */
package com.mivorio.dev731714.app805204;

final class Audio621878Closure17 implements TrackInfoCallback {
   final com.mivorio.dev731714.app805204.Audio621878 activity;
   final AudioItem item;

   Audio621878Closure17(Audio621878 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.trackInfoShowing = true;
      this.activity.pendingTask = null;
      this.activity.showDialog(2);
   }
}
