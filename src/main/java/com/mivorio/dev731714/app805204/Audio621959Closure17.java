/*
 * Once track info arrives, it closes dialog 3 and clears the pending item and task. It then fills
 * the activity's info fields from the item and the result, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev731714.app805204;

final class Audio621959Closure17 implements TrackInfoCallback {
  final Audio621959 activity;
  final AudioItem item;

  Audio621959Closure17(Audio621959 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    activity.removeDialog(3);
    Audio621959.clearTrackInfoItem(activity);
    activity.infoTitle = item.title;
    // A null result still opens the dialog, with the artist, album and year set to empty strings.
    if (trackinfo != null) {
      activity.infoArtist = trackinfo.artist;
      activity.infoAlbum = trackinfo.album;
      activity.infoYear = trackinfo.year;
    }
    else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    Audio621959.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    Audio621959.clearTrackInfoTask(activity);
    activity.showDialog(2);
  }
}
