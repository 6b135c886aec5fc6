package com.mivorio.dev731714.app805204;

final class Audio621898Closure17 implements TrackInfoCallback {
	final Audio621898 this$0;
	final AudioItem val$item;

	Audio621898Closure17(final Audio621898 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. Missing track info is shown as empty
		// strings, never null.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTask = null;
		// showingTrackInfo is set before the dialog is shown.
		this.this$0.showDialog(2);
	}
}
