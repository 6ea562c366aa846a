/*
 * Swaps dialog 3 for dialog 2 for an item whose tags were not fetched. It clears the pending item
 * and metadata task, fills title and description from the item, blanks the tag fields and resets
 * the scroll position.
 */
package com.mivorio.dev842139.app994010;

final class Audio551628ShowInfoRunnable implements Runnable {
    final Audio551664 outer;
    final AudioItem audioItem;

    Audio551628ShowInfoRunnable(Audio551664 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same end state as a null trackInfo in Audio551628TrackInfoCallback, except the task is
        // dropped before the track fields are set.
        this.outer.removeDialog(3);
        this.outer.pendingItem = null;
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        // The flag is already true when dialog 2 is requested on the next line.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
