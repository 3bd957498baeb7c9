package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Callback that fills the activity's track-info fields for one item and then shows dialog 2,
 * replacing dialog 3.
 */
final class Audio545205$17 implements MetadataTask.InfoCallback {
    final Audio545205 this$0;

    Audio545205$17(Audio545205 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
        // A cancelled request shows nothing. The tasks read no tags, so a track they could read
        // shows its playlist entry's own.
        if(resultCode == MetadataTask.ResultCode.CANCELED) {
            return;
        }
        AudioItem trackinfo = metadata != null ? val$item : null;
        this$0.removeDialog(3);
        Audio545205.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the info dialog, with artist, album and year blanked so no
        // values from a previous track remain.
        if(trackinfo != null)  {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio545205.access$5100(this$0);
        // The flag is set before showDialog so the dialog builder sees that track info is being
        // shown.
        this$0.showingTrackInfo = true;
        Audio545205.access$5500(this$0);
        this$0.showDialog(2);
    }

    final AudioItem val$item;
}
