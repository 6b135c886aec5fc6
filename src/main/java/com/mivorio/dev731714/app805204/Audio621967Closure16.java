/*
 * Receives the results of a metadata fetch for one stream item and passes any metadata to
 * Audio621967 for display.
 */
package com.mivorio.dev731714.app805204;

final class Audio621967Closure16 implements MetadataFetchTask.DownloadListener2 {
        final Audio621967 audio;
        final AudioItem item;

        Audio621967Closure16(Audio621967 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            Audio621967.showStreamMetadata(audio, item, metadata);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Only error codes -3 and -1 keep the message, stored as lastFetchedHtml; other errors
            // are ignored.
            if (errorCode == -3 || errorCode == -1) {
                audio.lastFetchedHtml = message;
            }
        }
    }
