/*
 * Fills the outer Audio621879's track-info fields for one item from a fetched TrackInfo, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621879Closure17 implements TrackInfoCallback
{
	final Audio621879 outer;
	final AudioItem item;

	Audio621879Closure17(final Audio621879 audio, final AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		outer.removeDialog(3);
		Audio621879.clearTrackInfoItem(outer);

		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio621879.resetTrackInfoScroll(outer);
		outer.trackInfoShowing = true;
		// The pending task is cleared only after every field is set, and before dialog 2 is shown.
		Audio621879.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
