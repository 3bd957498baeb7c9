package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Fallback that shows the track-info dialog with only the item's title and description.
 */
final class Audio545185$18
	implements Runnable
{

	Audio545185$18(Audio545185 activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
        this$0.removeDialog(3);
        // The order here differs from the callback: access$5500 runs before the fields are set.
        Audio545185.access$5300(this$0);
        Audio545185.access$5500(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio545185.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}

	final Audio545185 this$0;
	final AudioItem val$item;
}
