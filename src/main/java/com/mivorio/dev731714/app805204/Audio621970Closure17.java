package com.mivorio.dev731714.app805204;

final class Audio621970Closure17 implements MetadataCallback {
    final Audio621970 activity;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio621970.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, as this path never supplies it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio621970.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio621970.access$5500(activity);
        activity.showDialog(2);
    }

    Audio621970Closure17(Audio621970 audio621970, AudioItem audioitem) {
        activity = audio621970;
        item = audioitem;
    }
}
