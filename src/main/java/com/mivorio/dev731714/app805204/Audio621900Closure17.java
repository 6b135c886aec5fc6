/*
 * Track-info callback for one AudioItem: it removes dialog 3, clears the pending item and current
 * task, fills the Audio621900 track-info fields from the result and the item, then shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

final
class Audio621900Closure17 implements TrackInfoCallback
{
	final Audio621900 audio;
	final AudioItem item;
    
    Audio621900Closure17(final Audio621900 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivorio.dev731714.app805204.TrackInfoCallback#onTrackInfo(com.mivorio.dev731714.app805204.
	 * TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year left as empty strings.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared and the scroll position reset to the top, whatever
		// the result.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.currentTask = null;
		this.audio.showDialog(2);
	}
}
