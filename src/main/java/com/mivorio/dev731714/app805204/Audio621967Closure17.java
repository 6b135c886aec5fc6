/*
 * Fills the track-info fields of Audio621967 from a finished lookup for one item, then swaps the
 * progress dialog for the track-info dialog.
 */
package com.mivorio.dev731714.app805204;

final class Audio621967Closure17 implements TrackInfoCallback {
        final Audio621967 audio;
        final AudioItem item;

        Audio621967Closure17(Audio621967 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo metadata) {
            audio.removeDialog(Audio621967.TRACK_INFO_PROGRESS_DIALOG_ID);
            audio.pendingTrackInfoItem = null;
            audio.trackInfoTitle = item.title;
            // With null metadata, artist, album and year become empty strings, so the dialog still
            // shows with the item's title and description.
            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // Clearing the task and pending item and resetting scroll to 0 before showDialog gives
            // the dialog a fresh state for this item.
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.trackInfoTask = null;
            audio.showDialog(Audio621967.TRACK_INFO_DIALOG_ID);
        }
    }
