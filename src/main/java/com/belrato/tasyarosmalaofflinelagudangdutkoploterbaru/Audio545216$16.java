/*
 * Reports a StreamInfoTask load for one AudioItem back to the owning Audio545216, passing
 * successful results to onStreamInfoLoaded().
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545216$16 implements StreamInfoTask.LoadListener {
    final Audio545216 this$0;
    final AudioItem item;

    Audio545216$16(Audio545216 wrapper, AudioItem item1) {
        item = item1;
        this$0 = wrapper;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this$0.onStreamInfoLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in errorMessage; any other code is ignored.
        if(code != -3 && code != -1) return;
        this$0.errorMessage = message;
    }
}
