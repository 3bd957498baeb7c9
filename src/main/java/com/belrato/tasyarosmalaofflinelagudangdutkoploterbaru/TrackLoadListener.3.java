package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/** Receives the result of a StreamInfoTask2 for an item. */
final class TrackLoadListener implements MetadataTask.InfoCallback {
    final Audio545187 outer;
    final AudioItem item;

    TrackLoadListener(Audio545187 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata loadResult, MetadataTask.ResultCode resultCode) {
        // A failed request is reported as error -1, so the stream is not asked again; a
        // cancelled one shows nothing.
        if (resultCode == MetadataTask.ResultCode.ERROR) {
            // There is no return here. An ERROR result still reaches showTrackInfo below, after
            // the item's uri is stored in lastHtml.
            onError(this.item.uri, -1);
        }
        if (resultCode != MetadataTask.ResultCode.CANCELED) {
            this.outer.showTrackInfo(this.item, loadResult);
        }
    }

    public final void onError(String str, int i) {
        // Only these error codes keep the returned text
        if (i == -3 || i == -1) {
            // For this listener, str is always the item's uri.
            this.outer.lastHtml = str;
        }
    }
}
