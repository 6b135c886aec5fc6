/*
 * Metadata listener bound to a receiver and an item: metadata is forwarded to showStreamMetadata,
 * and error codes -3 and -1, which share one branch, record the failed URL in lastBadHtml; other
 * codes are ignored.
 */
package com.mivorio.dev731714.app805204;

final class Audio621924Closure16 implements MetadataDownloader.DownloadListener2 {

	Audio621924Closure16(final Audio621924 notificationReceiver,
			final AudioItem source) {
		this.notificationReceiver = notificationReceiver;
		this.source = source;
	}

	final Audio621924 notificationReceiver;
	final AudioItem source;

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		Audio621924.showStreamMetadata(notificationReceiver, source, metadata);
	}

	@Override
	public final void onError(final String failedUrl,
			final int result) {
		switch(result) {
		case -3:
		case -1:
			notificationReceiver.lastBadHtml = failedUrl;
		}
	}
}
