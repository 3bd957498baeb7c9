/*
 * Shows the track-info dialog for a playlist item with only its title and description, after
 * dismissing dialog 3 and the progress indicator. Artist, album, year and shoutcast are cleared.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545191$18
    implements Runnable
{

    final Audio545191 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.hideTrackProgress();
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio545191$18(Audio545191 audio545191, AudioItem audioitem)
    {
        audio = audio545191;
        item = audioitem;
    }
}
