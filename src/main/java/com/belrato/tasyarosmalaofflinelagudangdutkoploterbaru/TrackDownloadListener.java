/*
 * Receives the outcome of a StreamInfoTask2 download for one track: success hands the item and its
 * metadata to activity.showTrackInfo, and a failure may record the response HTML on the activity.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {

	TrackDownloadListener(Audio545180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackMetadata m) {
		activity.showTrackInfo(item, m);
	}

	@Override
	public final void onFailure(final String html, int statusCode) {
		// Only the HTML of responses with status -3 or -1 is kept
		if (statusCode != -3 && statusCode != -1) {
			return;
		} else {
			activity.lastBadHtml = html;
		}
	}
	
	private final Audio545180 activity;
	private final AudioItem item;
}
