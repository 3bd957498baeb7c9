/*
 * Download listener that hands loaded metadata, together with its AudioItem, to the owning
 * activity, and keeps the error string for some failures.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackMetadataListener
        implements StreamInfoTask2.DownloadListener {
    final Audio545163 owner;
    final AudioItem item;

    TrackMetadataListener(Audio545163 audio545163, AudioItem audioitem) {
        super();
        owner=audio545163;
        item=audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata) {
        Audio545163.access$3300(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the string in lastBadHtml; other codes leave it unchanged.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
