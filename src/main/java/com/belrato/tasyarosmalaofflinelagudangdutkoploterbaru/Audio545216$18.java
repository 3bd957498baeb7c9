/*
 * Fills the owning Audio545216 with the item's title and path, blanks the other track fields and
 * replaces dialog 3 with dialog 2.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class Audio545216$18 implements Runnable {
    final Audio545216 this$0;
    final AudioItem item;

    Audio545216$18(Audio545216 wrapper, AudioItem item1) {
        item = item1;
        this$0 = wrapper;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.finishLoading();
        // Unlike Audio545216$17, the submenu is refreshed before the fields are set and infoLoaded
        // becomes true.
        this$0.refreshSubmenu();
        this$0.title = item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.duration = "";
        this$0.path = item.path;
        this$0.showDuration();
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
