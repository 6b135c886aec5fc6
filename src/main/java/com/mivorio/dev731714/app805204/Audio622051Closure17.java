/*
 * Track info callback for one audio item that removes dialog 3, fills the owner's track info
 * fields from the result, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622051Closure17 implements TrackInfoCallback
{
	final Audio622051 owner;
	final AudioItem audioItem;

	Audio622051Closure17(
		Audio622051 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo trackInfo)
	{
		this.owner.removeDialog(
			3);
		Audio622051.clearTrackInfoItem(
			this.owner);

		this.owner.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year instead of leaving values from an earlier
		// item. Title and description always come from the audio item.
		if(trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;

		Audio622051.resetTrackInfoScroll(
			this.owner);

		this.owner.showingTrackInfo = true;
		Audio622051.clearTrackInfoTask(
			this.owner);

		this.owner.showDialog(
			2);
	}
}
