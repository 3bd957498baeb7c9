/*
 * Fills the Audio545217 track info fields from a TrackInfo, using empty strings when it is null,
 * then stores them, sets infoRequested, refreshes the views and replaces dialog 3 with dialog 2.
 * Title and location always come from the item.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545217$17 implements TrackInfoCallback {
	final Audio545217 outer;
	final AudioItem item;
	
	Audio545217$17(Audio545217 activity1, AudioItem item1) {
		outer = activity1;
		item = item1;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		
		outer.resetTrackInfo();
			
		outer.infoTitle = item.title;
		
		if (info != null) {
			outer.infoName = info.name;
			outer.infoDetails = info.details;
			outer.infoExtra = info.extra;
		} else {
			outer.infoName = "";
			outer.infoDetails = "";
			outer.infoExtra = "";
		}
		
		outer.infoNote = "";
		
		outer.infoLocation = item.location;
		
		outer.storeTrackInfo();
		
		outer.infoRequested = true;
		
		outer.updateTrackInfoViews();
		
		outer.showDialog(2);
	}
}
