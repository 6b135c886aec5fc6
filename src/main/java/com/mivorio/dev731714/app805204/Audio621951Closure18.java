/*
 * Fills the activity's track-info fields for one item without a lookup result. Title and location
 * come from the item, while artist, album, genre and comment are blank. It then shows dialog 2 in
 * place of dialog 3. Unlike the callback path, it clears the pending task before setting the
 * fields.
 */
package com.mivorio.dev731714.app805204;

final class Audio621951Closure18 implements Runnable {
    final Audio621951 activity;
    final AudioItem item;

    Audio621951Closure18(Audio621951 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio621951.clearTrackInfoItem(this.activity);
        Audio621951.clearTrackInfoTask(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audio621951.resetTrackInfoScroll(this.activity);
        this.activity.hasTrackInfo = true;
        this.activity.showDialog(2);
    }
}
