package com.mivorio.dev731714.app805204;

/**
 * When track info arrives, fills the owner's fields and swaps dialog 3 for dialog 2.
 */
final class Audio621929Closure17 implements TrackInfoCallback {
	final Audio621929 owner;
	final AudioItem item;

	Audio621929Closure17(final Audio621929 owner1, final AudioItem item) {
		this.owner = owner1;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio621929.access$5300(this.owner);
		this.owner.title = this.item.title;
		// With no track info, these fields are blanked so values from an earlier track do not
		// remain.
		if (trackInfo != null) {
			this.owner.artist = trackInfo.artist;
			this.owner.album = trackInfo.album;
			this.owner.genre = trackInfo.genre;
		}
		else {
			this.owner.artist = "";
			this.owner.album = "";
			this.owner.genre = "";
		}
		this.owner.comment = "";
		this.owner.filePath = this.item.path;
		Audio621929.access$5100(this.owner);
		this.owner.loaded = true;
		Audio621929.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
