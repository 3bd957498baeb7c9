/*
 * Receives the stream info download callbacks for one AudioItem: it passes metadata with that item
 * to Audio545214.access$3300, and it stores the last URL on the activity only for status codes -3
 * and -1.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener
{
	final Audio545214 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio545214 paramAudio, AudioItem paramAudioItem)
	{
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		Audio545214.access$3300(activity, item, trackMetadata);
	}

	@Override
	public final void onStatus(String lastUrl, int currentStatus)
	{
		if ((currentStatus == -3) || (currentStatus == -1))
		{
			activity.lastUrl = lastUrl;
		}
	}
}
