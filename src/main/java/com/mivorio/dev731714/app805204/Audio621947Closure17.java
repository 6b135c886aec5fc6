package com.mivorio.dev731714.app805204;

/**
 * Fills the activity's info fields from a track info lookup, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio621947Closure17 implements TrackInfoListener {
    final Audio621947 activity;
    final AudioItem item;

    Audio621947Closure17(Audio621947 audio621947, AudioItem audioitem) {
        activity = audio621947;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio621947.access$5300(activity);
        activity.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // lookup values.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoYear = info.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoGenre = "";
        activity.infoDescription = item.description;
        Audio621947.access$5100(activity);
        activity.infoLoaded = true;
        Audio621947.access$5500(activity);
        activity.showDialog(2);
    }
}
