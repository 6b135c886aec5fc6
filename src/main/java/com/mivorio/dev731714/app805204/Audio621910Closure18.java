package com.mivorio.dev731714.app805204;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio621910Closure18 implements Runnable {
    final Audio621910 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTrackItem = null;
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // The other fields are emptied so no details from a previous track remain.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio621910Closure18(Audio621910 audio621910, AudioItem item) {
        this$0 = audio621910;
        val$item = item;
    }
}
