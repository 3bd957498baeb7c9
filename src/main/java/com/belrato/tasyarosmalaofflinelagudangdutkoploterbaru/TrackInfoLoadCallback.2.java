package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Callback that shows the track information dialog once the track's tag information has 
 * been retrieved.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	/**
	 * The parent activity.
	 */
	final Audio545170 owner;
	/**
	 * The AudioItem whose information is shown.
	 */
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio545170 playerActivity, AudioItem audioEntry) {
		owner = playerActivity;
		item = audioEntry;
	}
	
	/**
	 * Shows information about the selected track (artist, title, etc.).
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown, so the two dialogs never appear at the
		// same time.
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		// If ti is null, the fields are set to empty strings rather than null, so the views never
		// receive null from this callback.
		if (ti != null) { // tag details were found
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, so nothing is carried over from a previously
		// shown track.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2); 
	}
}
