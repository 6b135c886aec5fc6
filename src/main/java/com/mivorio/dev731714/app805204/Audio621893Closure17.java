package com.mivorio.dev731714.app805204;

final class Audio621893Closure17 implements TrackInfoCallback {
  final Audio621893 owner;
  final AudioItem item;
  
  Audio621893Closure17(Audio621893 audio, AudioItem audioItem)
  {
    owner = audio;item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before dialog 2 shows the details.
    owner.removeDialog(3);
    Audio621893.access$5300(owner);
    owner.detailTitle = item.title;
    if (trackInfo != null)
    {
      owner.detailArtist = trackInfo.artist;
      owner.detailAlbum = trackInfo.album;
      owner.detailGenre = trackInfo.genre;
    }
    else
    {
      // Empty strings rather than null, so the details dialog can show blank fields for missing
      // track info.
      owner.detailArtist = "";
      owner.detailAlbum = "";
      owner.detailGenre = "";
    }
    owner.detailComment = "";
    owner.detailPath = item.path;
    Audio621893.access$5100(owner);
    owner.detailsLoaded = true;
    Audio621893.access$5500(owner);
    owner.showDialog(2);
  }
}
