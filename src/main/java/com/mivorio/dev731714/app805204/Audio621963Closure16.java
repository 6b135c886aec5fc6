/*
 * Receives cover-art callbacks for one captured AudioItem and hands the results back to the
 * Audio621963 instance, either showing stream metadata or storing a picture URL.
 */
package com.mivorio.dev731714.app805204;

final class Audio621963Closure16 implements CoverArtLoader.Listener {

	final Audio621963 outer;

	final AudioItem item;
	Audio621963Closure16(Audio621963 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onCoverArt(CoverArtInfo coverArtAttributes) {

		Audio621963.showStreamMetadata(outer, item, coverArtAttributes);
	}

	@Override
	public final void onPictureUrl(String pictureURL, int pictureSize) {

		// Only keep the URL for these two sizes.
		if (pictureSize == -3 || pictureSize == -1) {
			// Any other size is ignored, and a later callback with a matching size overwrites the
			// stored URL.
			outer.pictureUrl = pictureURL;	
		}
	}
}
