/*
 * Download listener tied to one Audio545171 and one AudioItem. It stores the error text in
 * owner.lastError for error states -3 and -1, and passes a loaded TrackMetadata to
 * Audio545171.access$3300 along with the item.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545171$16 implements StreamInfoTask2.DownloadListener {   // Anonymous


	Audio545171$16(Audio545171 this$0, AudioItem audioItem) {

        this.item = audioItem;
        owner = this$0;
    }

    @Override
    public final void onError(String contents, int errorState) {
        // Only error states -3 and -1 are kept
        if (errorState != -3 && errorState != -1) {
            return;
        }
        // Any other error state returns early and leaves lastError as it was.
        owner.lastError = contents;
    }

    @Override
	public final void onLoaded(TrackMetadata track) {
        Audio545171.access$3300(owner, item, track);
    }

    final AudioItem item;
    final Audio545171 owner;
}
