package com.mivorio.dev731714.app805204;

/**
 * Shows dialog 2 with only the item's title and description, clearing the other info fields, after
 * removing dialog 3.
 */
final class Audio622068Closure18 implements java.lang.Runnable {
    Audio622068Closure18(Audio622068 audio622068, AudioItem audioItem) {
        owner = audio622068;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio622068.access$5300(owner);
        Audio622068.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio622068.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio622068 owner;
    final AudioItem item;
}
