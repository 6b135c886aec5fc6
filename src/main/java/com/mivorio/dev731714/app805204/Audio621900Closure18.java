package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog using only the item's own title and description, with all other
 * fields empty.
 */
final
class Audio621900Closure18 implements Runnable
{
	final Audio621900 audio;
	final AudioItem item;
    
    Audio621900Closure18(final Audio621900 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio621900.access$5300(this.audio);
		Audio621900.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio621900.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
