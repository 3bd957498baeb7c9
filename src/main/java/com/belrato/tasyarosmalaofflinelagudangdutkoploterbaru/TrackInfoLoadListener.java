/*
 * TrackInfoLoader listener that passes each loaded result, together with its AudioItem, to the
 * activity's showTrackInfo.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener{
    final Audio545189 activity;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml; other errors have no effect.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        activity.showTrackInfo(item, loadresult);
    }

    TrackInfoLoadListener(Audio545189 audio545189, AudioItem audioitem)
    {
        activity = audio545189;
        item = audioitem;
    }
}
