/*
 * Forwards track metadata from a StreamInfoTask2 download to Audio545217 for one AudioItem, and
 * stores the URL in failedUrl whenever the result code is -3 or -1.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545217$16 implements StreamInfoTask2.DownloadListener {
	final Audio545217 outer;
	final AudioItem item;
	
	Audio545217$16(Audio545217 activity1, AudioItem item1) {
		outer = activity1;
		item = item1;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.onTrackMetadata(item, metadata);
	}

	@Override
	public final void onStatus(String url, int result) {
		if (result == -3 ||
			result == -1) {
			outer.failedUrl = url;
		}
	}
}
