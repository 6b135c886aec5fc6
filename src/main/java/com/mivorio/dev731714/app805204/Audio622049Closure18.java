/*
 * Closes dialog 3, clears the owner's pending item and current task, resets the scroll position
 * and blank fields, then opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

// Shows the track info dialog with only the item's title and description.
final class Audio622049Closure18 implements Runnable {
	
	final Audio622049 owner;
	final AudioItem item;
	
	Audio622049Closure18(Audio622049 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
