/*
 * When track info arrives for one AudioItem, fills the owning Audio545216's track fields from it,
 * then replaces dialog 3 with dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545216$17 implements TrackInfoCallback {
    final Audio545216 this$0;
    final AudioItem item;

    Audio545216$17(Audio545216 settings, AudioItem item1) {
        item = item1;
        this$0 = settings;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.finishLoading();
        this$0.title = item.title;
        // A null info still completes the flow, with empty strings for artist, album and genre, so
        // earlier values are not kept.
        if(info != null) {
            this$0.artist = info.artist;
            this$0.album = info.album;
            this$0.genre = info.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        // duration is cleared before showDuration() runs.
        this$0.duration = "";
        this$0.path = item.path;
        this$0.showDuration();
        this$0.infoLoaded = true;
        this$0.refreshSubmenu();
        this$0.showDialog(2);
    }
}
