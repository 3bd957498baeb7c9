/*
 * Does what the track info callback does when it gets no info: it closes dialog 3, blanks the
 * album, artist, year and shoutcast fields, takes the title and description from the item, and
 * shows dialog 2, but it re-enables the track buttons before setting the fields.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545188$18 implements Runnable {
	final Audio545188 audio;
	final AudioItem item;
	Audio545188$18(Audio545188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(	3);
		audio.hideProgressIndicator();
		audio.setTracksButtonsEnabled();
		audio.trackInfoTitle = item.title;
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.authenticateMedia();
		audio.showingTrackInfo = true;
		audio.showDialog(	2);
	}
}
