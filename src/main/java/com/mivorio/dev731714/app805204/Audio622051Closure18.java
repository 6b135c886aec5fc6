package com.mivorio.dev731714.app805204;

/**
 * Shows track info with only a title and description, for when no details are available.
 */
final class Audio622051Closure18 implements Runnable
{
	final Audio622051 audio622051;
	final AudioItem audioItem;

	Audio622051Closure18(
		Audio622051 audio622051, AudioItem audioItem)
	{
		this.audio622051 = audio622051;
		this.audioItem = audioItem;
	}
		
	@Override
	public final void run()
	{
		this.audio622051.removeDialog(
			3);
		// Here the two calls run before the fields are set, unlike in Audio622051Closure17.
		Audio622051.clearTrackInfoItem(
			this.audio622051);
		Audio622051.clearTrackInfoTask(
			this.audio622051);

		this.audio622051.trackInfoTitle = audioItem.title;
		this.audio622051.trackInfoArtist = "";
		this.audio622051.trackInfoAlbum = "";
		this.audio622051.trackInfoYear = "";
		this.audio622051.trackInfoShoutcast = "";
		this.audio622051.trackInfoDescription = 
			this.audioItem.description;

		Audio622051.resetTrackInfoScroll(
			this.audio622051);

		this.audio622051.showingTrackInfo =	true;
		this.audio622051.showDialog(
			2);
	}
}
