/*
 * Fallback that opens dialog 2 with only the item's title and description, blanking album, artist,
 * year and genre after closing dialog 3.
 */
package com.mivorio.dev731714.app805204;

final class Audio621965Closure18
	implements Runnable
{
	final Audio621965 audio;
	final AudioItem item;

	Audio621965Closure18(Audio621965 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio621965.clearTrackInfoItem(audio);
		Audio621965.clearTrackInfoTask(audio);
		audio.trackTitle = item.title;
		audio.trackAlbum = "";
		audio.trackArtist = "";
		audio.trackYear = "";
		audio.trackGenre = "";
		audio.trackDescription = item.description;
		Audio621965.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
