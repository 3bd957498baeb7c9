/*
 * Download listener bound to one Audio545212 and one AudioItem. It stores the error message on the
 * owner for codes -3 and -1 only, and passes completed metadata with its track to access$3300.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/** Listener for stream download. */
final class Audio545212$16 implements StreamInfoTask2.DownloadListener {
    final Audio545212 this$0;
    final AudioItem val$track;
  Audio545212$16(Audio545212 audio, AudioItem track) {
        super();
        this.this$0 = audio;
        this.val$track = track;
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // Code -3 and code -1 both reach the assignment below; any other code returns without
        // recording anything.
        if(code == -3) {
        }
        else if(code != -1) {
            return;
        }

      this.this$0.streamError = message;
    }

    @Override
    public final void onDownloadComplete(TrackMetadata metadata) {
      Audio545212.access$3300(this.this$0, this.val$track, metadata);
    }
}
