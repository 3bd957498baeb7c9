package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

/**
 * Load listener for a stream-info request on one audio item.
 */
final class Audio545185$16 implements MetadataTask.InfoCallback {

	final Audio545185 activity;
	final AudioItem item;

	@Override
	public final void onResult(TrackMetadata loadresult, MetadataTask.ResultCode resultCode) {
		// A failed request is reported as error -1, so the stream is not asked again; a
		// cancelled one shows nothing.
		if (resultCode == MetadataTask.ResultCode.ERROR) {
			onError(item.uri, -1);
		}
		if (resultCode != MetadataTask.ResultCode.CANCELED) {
			activity.showTrackInfo(item, loadresult);
		}
	}

	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML. All other errors are ignored.
		if (error != -3 && error != -1) {
			return;
		}
		activity.lastHtml = html;
	}

	Audio545185$16(Audio545185 activity, AudioItem audioitem) {
		this.activity = activity;
		this.item = audioitem;
	}
}
