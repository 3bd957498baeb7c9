package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Fallback that opens the track-info dialog with only the item's title and description, all other
 * fields empty.
 */
final class Audio545205$18 implements Runnable {
    final Audio545205 this$0;

    Audio545205$18(Audio545205 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio545205.access$5300(this$0);
        Audio545205.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio545205.access$5100(this$0);
        // Set before showDialog(2) so the dialog is built in track-info mode.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem val$item;
}
