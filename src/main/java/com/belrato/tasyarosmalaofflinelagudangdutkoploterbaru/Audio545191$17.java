/*
 * Callback that shows track info for a playlist item once its metadata request ends. It dismisses
 * dialog 3 and the progress indicator, fills the activity's track-info fields and opens dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545191$17
    implements MetadataTask.InfoCallback
{

    final Audio545191 audio;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode)
    {
        // A cancelled request shows nothing. The tasks read no tags, so a track they could read
        // shows its playlist entry's own.
        if (resultCode == MetadataTask.ResultCode.CANCELED)
        {
            return;
        }
        // The metadata only decides whether the item's own artist, album and year are used; a null
        // result blanks all three.
        AudioItem trackinfo = metadata != null ? item : null;
        audio.removeDialog(3);
        audio.hideTrackProgress();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.resetTrackInfo();
        audio.showDialog(2);
    }

    Audio545191$17(Audio545191 audio545191, AudioItem audioitem)
    {
        audio = audio545191;
        item = audioitem;
    }
}
