package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * A runnable that shows the track information dialog with only the title and description 
 * of the AudioItem, leaving artist, album and year empty.
 */
final class TrackInfoFallback implements Runnable {
	/**
	 * The parent activity.
	 */
	final Audio545170 owner;
	/**
	 * The AudioItem whose information is shown.
	 */
	final AudioItem item;
	
	/**
	 * Creates a new fallback runnable for the given activity and AudioItem.
	 */
	TrackInfoFallback(Audio545170 playerActivity, AudioItem audioEntry) {
		owner = playerActivity;
		item = audioEntry;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		// Here refreshTrackInfo runs before the fields are set, which is the reverse of the order
		// in TrackInfoLoadCallback.
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		// Artist, album and year are cleared so that no values from an earlier track remain
		// visible.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
