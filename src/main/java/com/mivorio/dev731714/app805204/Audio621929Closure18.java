package com.mivorio.dev731714.app805204;

/**
 * Same result as a null track info, with every tag field left empty.
 */
final class Audio621929Closure18 implements Runnable {
	final Audio621929 owner;
	final AudioItem item;

	Audio621929Closure18(final Audio621929 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio621929.access$5300(this.owner);
		Audio621929.access$5500(this.owner);
		this.owner.title = this.item.title;
		this.owner.artist = "";
		this.owner.album = "";
		this.owner.genre = "";
		this.owner.comment = "";
		this.owner.filePath = this.item.path;
		Audio621929.access$5100(this.owner);
		this.owner.loaded = true;
		this.owner.showDialog(2);
	}
}
