/*
 * Handles the arrival of track info by closing dialog 3 and filling the activity's track-info
 * fields from the item and the result, then shows dialog 2 with them.
 */
package com.mivorio.dev731714.app805204;

final class Audio621970Closure17 implements TrackInfoCallback {
    final Audio621970 activity;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio621970.clearTrackInfoItem(activity);
        activity.m_zTrackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown for this one.
        if (trackinfo != null) {
            activity.m_zTrackInfoArtist = trackinfo.artist;
            activity.m_zTrackInfoAlbum = trackinfo.album;
            activity.m_zTrackInfoYear = trackinfo.year;
        } else {
            activity.m_zTrackInfoArtist = "";
            activity.m_zTrackInfoAlbum = "";
            activity.m_zTrackInfoYear = "";
        }
        // The shoutcast field is always cleared, since this path never supplies a value for it.
        activity.m_zTrackInfoShoutcast = "";
        activity.m_zTrackInfoDescription = item.description;
        Audio621970.resetTrackInfoScroll(activity);
        activity.m_bShowingTrackInfo = true;
        Audio621970.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }

    Audio621970Closure17(Audio621970 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
