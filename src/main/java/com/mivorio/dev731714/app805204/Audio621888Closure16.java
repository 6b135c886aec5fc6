package com.mivorio.dev731714.app805204;

/**
 * Receives the result of a metadata fetch for one item and passes it back to the owner.
 */
final class Audio621888Closure16 implements MetadataFetchTask.ResultListener
{
	final Audio621888 owner;
	final AudioItem item;
	
	Audio621888Closure16(Audio621888 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo2) {		
		// Show the fetched track info for the item
		Audio621888.showStreamMetadata(owner, item, trackInfo2);
	}

	@Override
	public final void onError(String url, int error) {
		// Only error codes -3 and -1 record the URL. Any other error is ignored.
		if (error == -3 || error == -1) {
			// Remember the URL that failed
			owner.lastBadUrl = url;
		}				
	}
}
