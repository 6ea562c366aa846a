package com.mivorio.dev842139.app994010;

final class Audio551628$18 implements Runnable {
    final Audio551628 outer;
    final AudioItem val$audioItem;

    Audio551628$18(Audio551628 audio551628, AudioItem audioItem) {
        this.outer = audio551628;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same end state as a null trackInfo in $17, except the player is reset before the track
        // fields are set.
        this.outer.removeDialog(3);
        this.outer.clearPendingState();
        this.outer.resetPlayer();
        this.outer.trackTitle = this.val$audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.val$audioItem.description;
        this.outer.updateTrackViews();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
