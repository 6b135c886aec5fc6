package com.mivorio.dev731714.app805204;

/**
 * Fallback that shows dialog 2 with only the item's own title and description, all lookup fields
 * left empty.
 */
final class Audio621947Closure18 implements Runnable {
    final Audio621947 activity;
    final AudioItem item;

    Audio621947Closure18(Audio621947 audio621947, AudioItem audioitem) {
        activity = audio621947;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio621947.access$5300(activity);
        Audio621947.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoGenre = "";
        activity.infoDescription = item.description;
        Audio621947.access$5100(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
