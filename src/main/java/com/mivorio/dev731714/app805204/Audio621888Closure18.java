/*
 * Closes the owner's dialog with id 3, clears the pending item and task, fills the track-info
 * fields from the item's title and description with the other fields emptied, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621888Closure18 implements Runnable
{
	final Audio621888 owner;
	final  AudioItem item;
	
	Audio621888Closure18(Audio621888 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Set the view from the item's title and description and show it
		owner.removeDialog(3);
		Audio621888.clearTrackInfoItem(owner);
		Audio621888.clearTrackInfoTask(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		Audio621888.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
