/*
 * Fallback that opens the info dialog using only the track's title and description, with every
 * other info field blank. It removes dialog 3, calls the owner's helpers and shows dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545212$18 implements java.lang.Runnable {
    final Audio545212 owner;
    final AudioItem track;

    Audio545212$18(Audio545212 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Here access$5500 runs before the fields are filled, unlike the callback in
        // Audio545212$17.
        Audio545212.access$5300(owner);
        Audio545212.access$5500(owner);
        owner.infoTitle = track.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = track.description;
        Audio545212.access$5100(owner);
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
