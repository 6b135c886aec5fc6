package com.mivorio.dev731714.app805204;

final class Audio621892Closure18
	implements Runnable
{

	final Audio621892 owner;
	final AudioItem item;

	Audio621892Closure18(Audio621892 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as the callback with null track info, except that clearTrackInfoTask runs before
		// the fields are filled.
		owner.removeDialog(3);
		Audio621892.clearTrackInfoItem(owner);
		Audio621892.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio621892.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		// The title and description come from the item captured at construction.
		owner.showDialog(2);
	}
}
