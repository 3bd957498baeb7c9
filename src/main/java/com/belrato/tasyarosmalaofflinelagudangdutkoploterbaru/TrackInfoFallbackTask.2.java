/*
 * Runnable that fills the activity's track fields from the item's own title and description and
 * clears artist, album, year and Shoutcast. Before that it closes dialog 3, cancels the timer and
 * calls access$5500; after it, it sets showingInfo and opens dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio545214 activity;
	final AudioItem item;

	TrackInfoFallbackTask(Audio545214 paramAudio, AudioItem paramAudioItem)
	{
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.cancelTimer();
		Audio545214.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio545214.access$5100(activity);
		activity.showingInfo = true;
		activity.showDialog(2);
	}
}
