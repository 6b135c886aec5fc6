/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, blanking artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev731714.app805204;

final class Audio621970Closure18 implements Runnable {
    final Audio621970 activity;
    final AudioItem item;
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio621970.clearTrackInfoItem(activity);
        Audio621970.clearTrackInfoTask(activity);
        // These values match the callback path with a null result, so the dialog looks the same
        // whether the info lookup returned nothing or this runs instead.
        activity.m_zTrackInfoTitle = item.title;
        activity.m_zTrackInfoArtist = "";
        activity.m_zTrackInfoAlbum = "";
        activity.m_zTrackInfoYear = "";
        activity.m_zTrackInfoShoutcast = "";
        activity.m_zTrackInfoDescription = item.description;
        Audio621970.resetTrackInfoScroll(activity);
        activity.m_bShowingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio621970Closure18(Audio621970 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
