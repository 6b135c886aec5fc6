package com.mivorio.dev731714.app805204;

final class Audio621892Closure17
	implements TrackInfoCallback
{

	final Audio621892 this$0;
	final AudioItem item;

	Audio621892Closure17(Audio621892 audio621892, AudioItem audioitem)
	{
		this$0 = audio621892;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio621892.clearTrackInfoItem(this$0);
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			// A null trackinfo leaves empty strings, so the previous track's artist, album and
			// year are never shown.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio621892.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		Audio621892.clearTrackInfoTask(this$0);
		// showingTrackInfo is set before showDialog(2) is called.
		this$0.showDialog(2);
	}
}
