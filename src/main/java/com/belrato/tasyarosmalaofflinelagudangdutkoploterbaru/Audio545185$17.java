package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545185$17
	implements MetadataTask.InfoCallback
{

	/**
	 * Callback that fills the track-info fields for one item and shows dialog 2.
	 */
	Audio545185$17(Audio545185 activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode)
	{
        // A cancelled request shows nothing. The tasks read no tags, so a track they could read
        // shows its playlist entry's own.
        if(resultCode == MetadataTask.ResultCode.CANCELED)
            return;
        AudioItem trackinfo = metadata != null ? this.val$item : null;
        // Dialog 3 is closed before the track-info dialog opens.
        this$0.removeDialog(3);
        Audio545185.access$5300(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        // A null trackinfo still shows the dialog, using the item's title and description with
        // empty artist, album and year.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio545185.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio545185.access$5500(this$0);
        // showDialog runs last, after every field it displays has been set.
        this$0.showDialog(2);
	}

	final Audio545185 this$0;
	final AudioItem val$item;
}
