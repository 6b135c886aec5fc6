/*
 * Runnable that shows dialog 2 for one audio item with only its title and description. It first
 * removes dialog 3 and clears the pending track info item and task, then blanks the other track
 * info fields.
 */
package com.mivorio.dev731714.app805204;

final class Audio622051Closure18 implements Runnable
{
	final Audio622051 owner;
	final AudioItem audioItem;

	Audio622051Closure18(
		Audio622051 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
		
	@Override
	public final void run()
	{
		this.owner.removeDialog(
			3);
		Audio622051.clearTrackInfoItem(
			this.owner);
		Audio622051.clearTrackInfoTask(
			this.owner);

		this.owner.trackInfoTitle = audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = 
			this.audioItem.description;

		Audio622051.resetTrackInfoScroll(
			this.owner);

		this.owner.showingTrackInfo =	true;
		this.owner.showDialog(
			2);
	}
}
