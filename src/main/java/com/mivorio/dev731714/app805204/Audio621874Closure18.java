/*
 * Shows dialog 2 for one item with only its title and URL, after removing dialog 3 and clearing
 * the pending track-info item and task.
 */
package com.mivorio.dev731714.app805204;

final class Audio621874Closure18 implements Runnable {
    final Audio621874 activity;
    final AudioItem item;

    Audio621874Closure18(Audio621874 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio621874.clearTrackInfoItem(activity);
        Audio621874.clearTrackInfoTask(activity);
        activity.infoTitle = this.item.title;
        // Matches the track-info callback's null-result case, except the task is cleared before
        // the fields are set.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = this.item.url;
        Audio621874.resetTrackInfoScroll(activity);
        activity.trackInfoUpdated = true;
        activity.showDialog(2);
    }
}
