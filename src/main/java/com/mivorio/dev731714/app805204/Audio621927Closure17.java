/*
 * Handles a track-info result for one item. It closes dialog 3, clears the pending item, copies
 * the item's title and URL and the result's metadata into the activity, marks the track loaded and
 * opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621927Closure17
	implements TrackInfoCallback
{

	Audio621927Closure17(Audio621927 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio621927.clearTrackInfoItem(audio);
		audio.itemTitle = item.title;
		// A null result blanks artist, album and genre so no values remain from an earlier item.
		// The comment field is always blanked.
		if (info != null)
		{
			audio.metadataArtist = info.artist;
			audio.metadataAlbum = info.album;
			audio.metadataGenre = info.genre;
		} else
		{
			audio.metadataArtist = "";
			audio.metadataAlbum = "";
			audio.metadataGenre = "";
		}
		audio.metadataComment = "";
		audio.itemUrl = item.url;
		Audio621927.resetTrackInfoScroll(audio);
		audio.trackLoaded = true;
		Audio621927.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}

	final Audio621927 audio;
	final AudioItem item;
}
