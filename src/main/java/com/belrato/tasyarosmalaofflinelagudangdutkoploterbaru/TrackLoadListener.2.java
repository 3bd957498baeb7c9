package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Listener that passes the result of a track information request back to the player 
 * activity.
 */
final class TrackLoadListener implements StreamInfoTask2.DownloadListener {
	/**
	 * The parent Activity.
	 */
	final Audio545170 owner;
	
	final AudioItem item;
	
	/**
	 * Creates a new track information listener for the given activity and AudioItem.
	 */
	TrackLoadListener(Audio545170 c, AudioItem item) {
		owner = c;
		this.item = item;
	}

	/**
	 * Shows the retrieved track metadata for this listener's AudioItem.
	 * @param m - the retrieved TrackMetadata object
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata m) {
		owner.showTrackInfo(item, m);
	}
	
	/**
	 * Keeps the received text on the activity when the result code is -3 or -1.
	 */
	@Override
	public final void onResponse(String html, int code) {
		// Only codes -3 and -1 store the text. Any other code leaves the previous lastHtml
		// unchanged.
		if (code != -3 && code != -1) {
			return;
		}
		owner.lastHtml = html;
	}

}
