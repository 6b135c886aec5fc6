/*
 * Passes the metadata fetched for one item to the activity's display routine, and on error code -1
 * or -3 stores the failing URL in the activity's lastHtml.
 */
package com.mivorio.dev731714.app805204;

final class Audio621959Closure16 implements TrackMetadataFetcher.DownloadListener2 {
  final Audio621959 activity;
  final AudioItem item;

  Audio621959Closure16(Audio621959 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata data) {
    Audio621959.showStreamMetadata(activity, item, data);
  }

  @Override
  public final void onError(String url, int error) {
    if (error == -3 || error == -1) {
      activity.lastHtml = url;
    }
  }
}
