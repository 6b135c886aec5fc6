/*
 * Shows the track-info dialog for an item without any fetched details. It closes dialog 3, clears
 * the pending item and task, takes the title and description from the item and blanks the other
 * fields. Then it resets the scroll and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621959Closure18 implements Runnable {
  final Audio621959 activity;
  final AudioItem item;

  Audio621959Closure18(Audio621959 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio621959.clearTrackInfoItem(activity);
    Audio621959.clearTrackInfoTask(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    Audio621959.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
