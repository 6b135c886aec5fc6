/*
 * On a track-info result, closes dialog 3, clears the pending track and metadata task, and fills
 * the owner's track fields from the item and the metadata before showing dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio622061Closure17 implements TrackInfoCallback
{
	final Audio622061 owner;
	final AudioItem item;

	Audio622061Closure17(Audio622061 audio, AudioItem item)
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.pendingTrack = null;
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.metadataTask = null;
		owner.showDialog(2);
	}
}
