package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545191$18
    implements Runnable
{

    final Audio545191 audio;
    final AudioItem item;

    /**
     * Fills the track info with only the item's own title and description, clearing the other
     * fields, and then opens dialog 2.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio545191.access$5300(audio);
        Audio545191.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio545191.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio545191$18(Audio545191 audio545191, AudioItem audioitem)
    {
        audio = audio545191;
        item = audioitem;
    }
}
