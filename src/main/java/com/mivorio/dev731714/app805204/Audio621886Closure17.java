package com.mivorio.dev731714.app805204;

final class Audio621886Closure17 implements TrackInfoListener {
    final Audio621886 owner;
    final AudioItem   item;

    Audio621886Closure17(Audio621886 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        owner.removeDialog(3);
        Audio621886.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio621886.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio621886.access$5500(owner);
        owner.showDialog(2);
    }
}
