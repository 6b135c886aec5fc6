/*
 * Shows the info dialog for one item without track info. It clears the pending item and task and
 * blanks artist, album, year and shoutcast. Title and description come from the item, and the
 * scroll resets to 0. Dialog 3 is then replaced by dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621957Closure18 implements Runnable {

	Audio621957Closure18(final com.mivorio.dev731714.app805204.Audio621957 activity, 
			final com.mivorio.dev731714.app805204.AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}

	final com.mivorio.dev731714.app805204.AudioItem item;
	final com.mivorio.dev731714.app805204.Audio621957 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingItem = null;
        outer.pendingTask = null;
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		
		outer.infoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
