package com.mivorio.dev842139.app994010;

final class Audio551628$18 implements Runnable {
    final Audio551664 outer;
    final AudioItem val$audioItem;

    Audio551628$18(Audio551664 audio551628, AudioItem audioItem) {
        this.outer = audio551628;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same end state as a null trackInfo in $17, except the task is dropped before the track
        // fields are set.
        this.outer.removeDialog(3);
        this.outer.pendingItem = null;
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.val$audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$audioItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
