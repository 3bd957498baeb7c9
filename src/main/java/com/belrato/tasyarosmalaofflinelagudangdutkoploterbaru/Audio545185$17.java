/*
 * Callback run when a metadata task finishes for one playlist item. It fills the activity's
 * track-info fields, closes the progress dialog and opens the info dialog; title and description
 * always come from the item.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545185$17
	implements MetadataTask.InfoCallback
{

	Audio545185$17(Audio545185 activity, AudioItem audioitem)
	{
		this.activity = activity;
		this.item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode)
	{
        // A cancelled request shows nothing. The tasks read no tags, so a track they could read
        // shows its playlist entry's own.
        if(resultCode == MetadataTask.ResultCode.CANCELED)
            return;
        // Null metadata leaves trackinfo null, so artist, album and year are cleared to empty
        // strings instead of being read from the item.
        AudioItem trackinfo = metadata != null ? this.item : null;
        activity.removeDialog(Audio545185.DIALOG_GET_TRACK_INFO);
        activity.hideTrackProgress();
        activity.trackInfoTitle = this.item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is blanked in both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfo();
        activity.showDialog(Audio545185.DIALOG_SHOW_TRACK_INFO);
	}

	final Audio545185 activity;
	final AudioItem item;
}
