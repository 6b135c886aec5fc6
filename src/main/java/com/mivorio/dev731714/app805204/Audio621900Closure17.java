package com.mivorio.dev731714.app805204;

/**
 * Fills in the track info fields from a loaded result and switches from dialog 3 to dialog 2.
 */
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
	 * @see com.mivorio.dev731714.app805204.TrackInfoCallback#onTrackInfoLoaded(com.mivorio.dev731714.app805204.
	 * TrackInfo)
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		Audio621900.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the info dialog, using the item's title and description with
		// empty artist, album and year.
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
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio621900.access$5100(this.audio);
		// Set just before the dialog is shown so code run during showDialog sees the info as
		// showing.
		this.audio.showingTrackInfo = true;
		Audio621900.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
