package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/** Callback executed when track info has been resolved. */
final class TrackInfoListener implements MetadataTask.InfoCallback {
    final Audio545187 outer;
    final AudioItem item;

    TrackInfoListener(Audio545187 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
        // A cancelled request shows nothing. The tasks read no tags, so a track they could read
        // shows its playlist entry's own.
        if (resultCode == MetadataTask.ResultCode.CANCELED) {
            return;
        }
        // The metadata's content is never read. A non-null result only decides whether this item's
        // own artist, album and year are shown.
        AudioItem trackInfo = metadata != null ? this.item : null;
        this.outer.removeDialog(3);
        this.outer.hideTrackProgress();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings, not null, when there is no result.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // Unlike TrackInfoFallback, resetTrackInfo runs here after the views are refreshed.
        this.outer.resetTrackInfo();
        this.outer.showDialog(2);
    }
}
