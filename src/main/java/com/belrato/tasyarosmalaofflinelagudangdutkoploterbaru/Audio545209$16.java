/*
 * Listens to a stream info task for the activity: on some failure codes it stores the URL on the
 * activity as lastBadUrl, and it passes each loaded track, with the item it was built for, to the
 * activity's track info display.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545209$16 implements StreamInfoTask2.DownloadListener {
    private final Audio545209 activity;
    private final AudioItem item;
    
    Audio545209$16(final Audio545209 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onFileResult(final String url, final int fileStatusCode) {
    	// Remember the URL for these two failure codes only.
    	if(fileStatusCode == -3 || fileStatusCode == -1) {
    		activity.lastBadUrl = url;
    	}
    }
    
    @Override
    public final void onTrackLoaded(final TrackMetadata track) {
        // The item comes from construction, so the metadata is shown against the item for which
        // this listener was created.
        Audio545209.showTrackInfo(activity, this.item, track);
    }
}
