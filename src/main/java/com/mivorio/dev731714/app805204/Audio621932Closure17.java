/*
 * When track info arrives, closes dialog 3, clears the owner's pending info item and task, fills
 * the dialog fields from the item and the info, and opens dialog 2. A null trackInfo leaves
 * artist, album and genre empty.
 */
package com.mivorio.dev731714.app805204;

final class Audio621932Closure17 implements TrackInfoCallback
{
	final Audio621932 owner;
	final AudioItem item;

	Audio621932Closure17(Audio621932 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio621932.clearTrackInfoItem(owner);
		owner.dialogTitle = item.title;
		if (trackInfo != null) {
			owner.dialogArtist = trackInfo.artist;
			owner.dialogAlbum = trackInfo.album;
			owner.dialogGenre = trackInfo.genre;
		} else {
			owner.dialogArtist = "";
			owner.dialogAlbum = "";
			owner.dialogGenre = "";
		}
		owner.dialogNote = "";
		owner.dialogFileName = item.fileName;
		Audio621932.resetTrackInfoScroll(owner);
		owner.trackDialogShown = true;
		Audio621932.clearTrackInfoTask(owner);
		// All fields and trackDialogShown are set first, so dialog 2 reads them when it is built.
		owner.showDialog(2);
	}
}
