package com.mivorio.dev731714.app805204;

/**
 * Fills the track info fields from the lookup result and then switches from dialog 3 to dialog 2.
 */
final class Audio622051Closure17 implements TrackInfoCallback
{
	final Audio622051 audio622051;
	final AudioItem audioItem;

	Audio622051Closure17(
		Audio622051 audio622051, AudioItem audioItem)
	{
		this.audio622051 = audio622051;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo trackInfo)
	{
		this.audio622051.removeDialog(
			3);
		Audio622051.clearTrackInfoItem(
			this.audio622051);

		this.audio622051.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with blank artist, album and year.
		if(trackInfo != null)
		{
			this.audio622051.trackInfoArtist = trackInfo.artist;
			this.audio622051.trackInfoAlbum = trackInfo.album;
			this.audio622051.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio622051.trackInfoArtist = "";
			this.audio622051.trackInfoAlbum = "";
			this.audio622051.trackInfoYear = "";
		}

		this.audio622051.trackInfoShoutcast = "";
		this.audio622051.trackInfoDescription = this.audioItem.description;

		// The fields are all set before this call and before showDialog, so the dialog shows the
		// new values.
		Audio622051.resetTrackInfoScroll(
			this.audio622051);

		this.audio622051.showingTrackInfo = true;
		Audio622051.clearTrackInfoTask(
			this.audio622051);

		this.audio622051.showDialog(
			2);
	}
}
