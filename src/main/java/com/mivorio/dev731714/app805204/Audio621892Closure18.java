package com.mivorio.dev731714.app805204;

final class Audio621892Closure18
	implements Runnable
{

	final Audio621892 this$0;
	final AudioItem item;

	Audio621892Closure18(Audio621892 audio621892, AudioItem audioitem)
	{
		this$0 = audio621892;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same result as the callback with null track info, except that clearTrackInfoTask runs before
		// the fields are filled.
		this$0.removeDialog(3);
		Audio621892.clearTrackInfoItem(this$0);
		Audio621892.clearTrackInfoTask(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio621892.resetTrackInfoScroll(this$0);
		this$0.showingTrackInfo = true;
		// The title and description come from the item captured at construction.
		this$0.showDialog(2);
	}
}
