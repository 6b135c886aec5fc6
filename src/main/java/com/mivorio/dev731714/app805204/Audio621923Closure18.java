package com.mivorio.dev731714.app805204;

/**
 * Shows the info dialog with only the item's title and description, all other fields blanked.
 */
final class Audio621923Closure18 implements Runnable {
    final Audio621923 outer;
    final AudioItem item;

    Audio621923Closure18(Audio621923 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio621923.access$5300(outer);
        Audio621923.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        Audio621923.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
