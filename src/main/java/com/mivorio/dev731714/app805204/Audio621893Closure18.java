package com.mivorio.dev731714.app805204;

final class Audio621893Closure18 implements Runnable {
  final Audio621893 owner;
  final AudioItem item;
  
  Audio621893Closure18(Audio621893 audio, AudioItem audioItem)
  {
    owner = audio;item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Fallback when no track info is available: the details dialog shows only title and path.
    owner.removeDialog(3);
    Audio621893.access$5300(owner);
    Audio621893.access$5500(owner);
    owner.detailTitle = item.title;
    owner.detailArtist = "";
    owner.detailAlbum = "";
    owner.detailGenre = "";
    owner.detailComment = "";
    owner.detailPath = item.path;
    Audio621893.access$5100(owner);
    owner.detailsLoaded = true;
    owner.showDialog(2);
  }
}
