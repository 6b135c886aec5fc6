/*
 * Shows dialog 2 for an item without any fetched track data: it removes dialog 3, clears the
 * pending item and the metadata task, and blanks artist, album, year and shoutcast. Title and
 * description come from the item.
 */
package com.mivorio.dev731714.app805204;

final class Audio621893Closure18 implements Runnable {
  final Audio621893 owner;
  final AudioItem item;
  
  Audio621893Closure18(Audio621893 audio, AudioItem item)
  {
    owner = audio;this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.pendingContextItem = null;
    owner.metadataTask = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
