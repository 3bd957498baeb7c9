/*
 * Called with an item's track info: it closes dialog 3 and the progress indicator, copies the
 * title and description from the item and the album, artist and year from the result, then
 * authenticates the media and shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545188$17 implements TrackInfoCallback {
	final Audio545188 audio;
	final AudioItem item;
	
	Audio545188$17(Audio545188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(	3);
		audio.hideProgressIndicator();
		audio.trackInfoTitle = item.title;
		// A null result blanks the three fields, so dialog 2 never shows values left over from an
		// earlier track.
		if (trackInfo != null) {
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.authenticateMedia();
		audio.showingTrackInfo = true;
		audio.setTracksButtonsEnabled();
		audio.showDialog(	2);
	}
}
