package com.mivorio.dev731714.app805204;

final class Audio621898Closure18 implements Runnable {
	final Audio621898 this$0;
	final AudioItem val$item;

	Audio621898Closure18(final Audio621898 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// Same as the missing-info path: every field except title and description is cleared to an
		// empty string, then dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoItem = null;
		this.this$0.pendingTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
