/*
 * Handles a metadata lookup's outcome by filling the activity's track-info fields from the
 * AudioItem and opening the info dialog. Title and description always come from the item; artist,
 * album and year come from it only when the metadata is non-null, and are blank otherwise.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545205$17 implements MetadataTask.InfoCallback {
    final Audio545205 activity;

    Audio545205$17(Audio545205 activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata metadata, MetadataTask.ResultCode resultCode) {
        // A cancelled request shows nothing. The tasks read no tags, so a track they could read
        // shows its playlist entry's own.
        if(resultCode == MetadataTask.ResultCode.CANCELED) {
            return;
        }
        AudioItem trackinfo = metadata != null ? item : null;
        // Removes the managed dialog with id 3 and hides the progress before the fields are
        // filled.
        activity.removeDialog(3);
        activity.hideTrackProgress();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)  {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked here, whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfo();
        activity.showDialog(2);
    }

    final AudioItem item;
}
