/*
 * Handles a metadata lookup's outcome for one AudioItem: any result except CANCELED is passed with
 * its metadata to the activity's showTrackInfo, and an ERROR first goes through onItemError with
 * code -1.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545205$16 implements MetadataTask.InfoCallback {
    final Audio545205 activity;
    
    Audio545205$16(Audio545205 activity, AudioItem audioitem) {
        this.activity = activity;
        this.item = audioitem;
    }

    /**
     * Only codes -1 and -3 store the given string in the activity's lastBadHtml; other codes are
     * ignored.
     */
    public final void onItemError(String s, int i) {
        switch(i) {
            default:
                return;

            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata, MetadataTask.ResultCode resultCode) {
        // A failed request is reported as error -1, so the stream is not asked again; a
        // cancelled one shows nothing.
        if(resultCode == MetadataTask.ResultCode.ERROR) {
            onItemError(item.uri, -1);
        }
        if(resultCode != MetadataTask.ResultCode.CANCELED) {
            activity.showTrackInfo(item, trackmetadata);
        }
    }

    final AudioItem item;
}
