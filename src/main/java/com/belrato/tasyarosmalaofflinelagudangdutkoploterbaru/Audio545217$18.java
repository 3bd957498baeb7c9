/*
 * Closes dialog 3 and shows dialog 2 with track info made of only the item's title and location,
 * all other fields empty; the views are refreshed before these fields are filled.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545217$18 implements Runnable {
	final Audio545217 outer;
	final AudioItem item;
	
	Audio545217$18(Audio545217 activity1, AudioItem item1) {
		outer = activity1;
		item = item1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.resetTrackInfo();
		
		outer.updateTrackInfoViews();
		
		outer.infoTitle = item.title;
		outer.infoName = "";
		outer.infoDetails = "";
		outer.infoExtra = "";
		outer.infoNote = "";
		outer.infoLocation = item.location;
		outer.storeTrackInfo();
		outer.infoRequested = true;
		outer.showDialog(2);
	}
}
