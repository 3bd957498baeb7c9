/*
 * A TrackLoader listener for one AudioItem. onPathResult stores the filename in lastHtml only when
 * the second argument is -3 or -1 and ignores every other value. onResolved passes the item and
 * LoadResult to a helper on Audio545168.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackLoadListener implements TrackLoader.LoadListener {
    private final AudioItem item;
    final Audio545168 audio;

    TrackLoadListener(Audio545168 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPathResult(String filename, int currentPlaylistSize) {
        switch (currentPlaylistSize) {
            case -3:
            case -1:
                audio.lastHtml = filename;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResolved(LoadResult loadResult) {
        Audio545168.access$3300(this.audio, this.item, loadResult);
    }
}
