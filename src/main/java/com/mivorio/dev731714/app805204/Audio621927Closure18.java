/*
 * Opens the track-info dialog for an item with no metadata. It closes dialog 3, clears the pending
 * item and task, sets the title and URL, blanks all four metadata fields and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621927Closure18
	implements Runnable
{

	Audio621927Closure18(Audio621927 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio621927.clearTrackInfoItem(audio);
		Audio621927.clearTrackInfoTask(audio);
		audio.itemTitle = item.title;
		audio.metadataArtist = "";
		audio.metadataAlbum = "";
		audio.metadataGenre = "";
		audio.metadataComment = "";
		audio.itemUrl = item.url;
		Audio621927.resetTrackInfoScroll(audio);
		audio.trackLoaded = true;
		audio.showDialog(2);
	}

	final Audio621927 audio;
	final AudioItem item;
}
