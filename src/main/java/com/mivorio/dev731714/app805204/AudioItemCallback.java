/*
 * Metadata listener for one AudioItem that hands fetched metadata to
 * Audio621889.showStreamMetadata.
 */
package com.mivorio.dev731714.app805204;

final class AudioItemCallback implements MetadataFetchTask.DownloadListener2 {
    final Audio621889 audio;
    final AudioItem item;

    AudioItemCallback(Audio621889 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
      Audio621889.showStreamMetadata(this.audio, this.item, meta);
    }

    @Override
    public final void onError(String html, int status) {
      // Only statuses -3 and -1 keep the returned HTML in lastBadHtml; every other error is
      // ignored.
      if (status == -3 || status == -1) {
        this.audio.lastBadHtml = html;
      }
    }
  }
