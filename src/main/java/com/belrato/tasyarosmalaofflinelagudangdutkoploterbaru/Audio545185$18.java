/*
 * Runnable that drops the progress dialog and opens the info dialog showing only the item's title
 * and description, with artist, album, year and shoutcast blanked.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545185$18
	implements Runnable
{

	Audio545185$18(Audio545185 activity, AudioItem audioitem)
	{
		this.activity = activity;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
        activity.removeDialog(Audio545185.DIALOG_GET_TRACK_INFO);
        // The order here differs from the callback: resetTrackInfo runs before the fields are set.
        activity.hideTrackProgress();
        activity.resetTrackInfo();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // The fields are all set before the views are refreshed and the dialog is shown.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio545185.DIALOG_SHOW_TRACK_INFO);
	}

	final Audio545185 activity;
	final AudioItem item;
}
