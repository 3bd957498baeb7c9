/*
 * Runnable that replaces dialog 3 with dialog 2, using only the AudioItem. The title and
 * description come from the item, while album, artist, year and shoutcast are cleared to empty
 * strings.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoFallbackTask
        implements Runnable {
    final Audio545163 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio545163 audio545163, AudioItem audioitem) {
        super();
        owner = audio545163;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio545163.access$5300(owner);
        Audio545163.access$5500(owner);
        owner.trackTitle = item.title;
        String s = "";
        owner.trackAlbum = s;
        owner.trackArtist = s;
        owner.trackYear = s;
        owner.trackShoutcast = s;
        owner.trackDescription = item.description;
        Audio545163.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
