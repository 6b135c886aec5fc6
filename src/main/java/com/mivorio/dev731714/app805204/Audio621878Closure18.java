/*
 * Runnable that shows dialog 2 for one item without fetched track info. It removes dialog 3 and
 * clears pendingItem and pendingTask. It takes the title and description from the item, sets
 * artist, album, year and shoutcast to empty strings, and resets the scroll position.
 */
package com.mivorio.dev731714.app805204;

final class Audio621878Closure18 implements Runnable {
   final com.mivorio.dev731714.app805204.Audio621878 activity;
   final AudioItem item;

   Audio621878Closure18(Audio621878 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }


    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
