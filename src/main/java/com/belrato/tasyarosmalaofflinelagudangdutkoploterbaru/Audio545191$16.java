package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545191$16
    implements StreamInfoTask.LoadListener
{

    final Audio545191 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audio545191.access$3300(audio, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the URL; any other code leaves lastUrl as it was.
        if (i == -3 || i == -1)
        {
            audio.lastUrl = s;
        }
    }

    Audio545191$16(Audio545191 audio545191, AudioItem audioitem)
    {
        audio = audio545191;
        item = audioitem;
    }
}
