/*
 * Shows dialog 2 for the item without track info: closes dialog 3, clears the pending info item
 * and task, sets only the title and file name, and blanks the other fields before showing it.
 */
package com.mivorio.dev731714.app805204;

final class Audio621932Closure18 implements Runnable
{
	final Audio621932 owner;
	final AudioItem item;

	 Audio621932Closure18(Audio621932 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio621932.clearTrackInfoItem(owner);
		Audio621932.clearTrackInfoTask(owner);

		owner.dialogTitle = item.title;

		owner.dialogArtist = "";
		owner.dialogAlbum = "";
		owner.dialogGenre = "";
		owner.dialogNote = "";

		owner.dialogFileName = item.fileName;

		Audio621932.resetTrackInfoScroll(owner);
		owner.trackDialogShown = true;
		owner.showDialog(2);
	}
}
