package com.mivorio.dev731714.app805204;

/**
 * Fallback that shows the info dialog with only the item's own title and description.
 */
final class Audio621913Closure18 implements Runnable {
    final Audio621913 outer;
    final AudioItem item;

    Audio621913Closure18(final Audio621913 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio621913.access$5300(outer);
        Audio621913.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio621913.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
