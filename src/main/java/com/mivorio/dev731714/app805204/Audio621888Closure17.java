/*
 * Closes the owner's dialog with id 3, fills its track-info fields from the item and the fetched
 * TrackInfo, clears the pending item and task, and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621888Closure17 implements TrackInfoListener
{
	final Audio621888 owner;
	final  AudioItem item;
	
	Audio621888Closure17(Audio621888 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Set the view from the track info and show it
		owner.removeDialog(3);

		Audio621888.clearTrackInfoItem(owner);
		
		owner.trackInfoTitle = item.title;
		
		// A null TrackInfo still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null ) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio621888.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		Audio621888.clearTrackInfoTask(owner);
		
        owner.showDialog(2);
	}
}
