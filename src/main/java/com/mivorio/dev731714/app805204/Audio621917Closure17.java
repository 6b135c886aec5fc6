/*
 * Fills the owner's track-info fields when info for an item arrives, then removes dialog 3 and
 * shows dialog 2. The title and URL always come from the item. Artist, album and genre come from
 * the metadata, or are left empty when it is null, and the comment is always cleared.
 */
package com.mivorio.dev731714.app805204;

final class Audio621917Closure17 implements TrackInfoListener
{
  final Audio621917 owner;
  final AudioItem item;

  Audio621917Closure17(Audio621917 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo metaData)
  {
    owner.removeDialog(3);
    Audio621917.clearTrackInfoItem(owner);
    owner.trackTitle = this.item.title;
    if (metaData != null) {
      owner.trackArtist = metaData.artist;
      owner.trackAlbum = metaData.album;
      owner.trackGenre = metaData.genre;
    }
    else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackUrl = this.item.url;
    Audio621917.resetTrackInfoScroll(owner);
    // The flag is set before clearTrackInfoTask runs and before dialog 2 is shown.
    owner.trackInfoChanged = true;
    Audio621917.clearTrackInfoTask(owner);
    owner.showDialog(2);
  }
}
