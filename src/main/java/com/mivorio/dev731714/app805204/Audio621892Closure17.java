/*
 * Fills the owner's track-info fields for one audio item once track info arrives, closing dialog 3
 * first and opening dialog 2 last.
 */
package com.mivorio.dev731714.app805204;

final class Audio621892Closure17
	implements TrackInfoCallback
{

	final Audio621892 owner;
	final AudioItem item;

	Audio621892Closure17(Audio621892 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio621892.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared in both cases; the title and description come from the item itself.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio621892.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio621892.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
