/*
 * A Runnable that shows dialog 2 for an AudioItem using only its title and path. It removes dialog
 * 3, clears the pending item and task, blanks artist, album, year and comment, resets the scroll
 * and marks the info ready.
 */
package com.mivorio.dev731714.app805204;

final class ShowAudioRunnable implements Runnable {
	private final AudioItem item;
	private final Audio621896 outer;

	ShowAudioRunnable(Audio621896 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio621896.clearTrackInfoItem(outer);
		Audio621896.clearTrackInfoTask(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio621896.resetTrackInfoScroll(outer);
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
