/*
 * Shows track info for an item without metadata: closes dialog 3, clears the pending track and
 * task, sets the title and description from the item, blanks the other fields, resets scroll and
 * shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622061Closure18 implements Runnable {
	final Audio622061 owner;
	final AudioItem item;

	Audio622061Closure18(Audio622061 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingTrack = null;
		this.owner.metadataTask = null;
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
