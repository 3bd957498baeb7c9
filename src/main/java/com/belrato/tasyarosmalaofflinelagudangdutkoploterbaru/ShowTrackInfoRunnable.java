/*
 * Shows a track's info using only the AudioItem's title and description. It removes dialog 3,
 * stops the time blink and starts the refresh animation. It then blanks the artist, album, year
 * and shoutcast fields, refreshes the views and opens dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Audio545180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.startRefreshAnimation();

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
	
	private final Audio545180 activity;
	private final AudioItem item;
}
