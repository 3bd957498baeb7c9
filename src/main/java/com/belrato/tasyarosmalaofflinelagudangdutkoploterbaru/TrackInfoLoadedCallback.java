/*
 * Fills the activity's track fields when track info arrives, then opens dialog 2. Title and
 * description come from the AudioItem. Artist, album and year come from the TrackInfo, or are
 * blanked when it is null, and shoutcast is always blanked. The refresh animation starts only
 * after the views are updated.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	TrackInfoLoadedCallback(Audio545180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfoLoaded(final com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.TrackInfo info) {
		activity.removeDialog(3);
		activity.stopTimeBlink();

		activity.trackTitle = item.title;
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;

		activity.startRefreshAnimation();
		activity.showDialog(2);
	}

	
	private final Audio545180 activity;
	private final AudioItem item;
}
