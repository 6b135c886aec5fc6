/*
 * Runnable that opens track info for one AudioItem without a lookup result: it removes dialog 3,
 * clears the pending item and current task, sets title and description from the item, blanks the
 * other fields, resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev731714.app805204;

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
		this.audio.pendingItem = null;
		this.audio.currentTask = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
