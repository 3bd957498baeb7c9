/*
 * Fills the activity's track fields when track info arrives, then opens dialog 2. The title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or become
 * empty strings when it is null. Unlike TrackInfoFallbackTask, it calls access$5500 after
 * access$5100 rather than before.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio545214 activity;
	final AudioItem item;

	TrackInfoReadyCallback(Audio545214 paramAudio, AudioItem paramAudioItem)
	{
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.cancelTimer();
		activity.trackTitle = item.title;

		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio545214.access$5100(activity);
		activity.showingInfo = true;
		Audio545214.access$5500(activity);
		activity.showDialog(2);
	}
}
