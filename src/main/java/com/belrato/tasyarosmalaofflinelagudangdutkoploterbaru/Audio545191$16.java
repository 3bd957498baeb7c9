package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545191$16
    implements MetadataTask.InfoCallback
{

    final Audio545191 audio;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata loadresult, MetadataTask.ResultCode resultCode)
    {
        // A failed request is reported as error -1, so the stream is not asked again; a
        // cancelled one shows nothing.
        if (resultCode == MetadataTask.ResultCode.ERROR)
        {
            onError(item.uri, -1);
        }
        if (resultCode != MetadataTask.ResultCode.CANCELED)
        {
            audio.showTrackInfo(item, loadresult);
        }
    }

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
