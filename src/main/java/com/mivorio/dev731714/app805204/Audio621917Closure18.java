package com.mivorio.dev731714.app805204;

/**
 * Fallback with no metadata: shows dialog 2 with only title and URL, the rest empty.
 */
final class Audio621917Closure18 implements Runnable
{
  final Audio621917 owner;
  final AudioItem item;

  Audio621917Closure18(Audio621917 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio621917.clearTrackInfoItem(owner);
    // clearTrackInfoTask runs here before the fields are filled, unlike the metadata path, which runs it
    // after.
    Audio621917.clearTrackInfoTask(owner);
    owner.trackTitle = this.item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackUrl = this.item.url;
    Audio621917.resetTrackInfoScroll(owner);
    owner.trackInfoChanged = true;
    owner.showDialog(2);
  }
}
