package com.mivorio.dev731714.app805204;

/**
 * Fills and shows the track info dialog once lookup for an item ends.
 */
final class Audio621910Closure17 implements TrackInfoCallback {
    final Audio621910 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens.
        this$0.removeDialog(3);
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // With no info, the fields are set to empty strings so values left from an earlier track
        // are not shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.infoTask = null;
        this$0.showDialog(2);
    }

    Audio621910Closure17(Audio621910 audio621910, AudioItem item) {
        this$0 = audio621910;
        val$item = item;
    }
}
