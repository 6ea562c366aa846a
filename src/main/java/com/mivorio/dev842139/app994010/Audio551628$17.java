package com.mivorio.dev842139.app994010;

final class Audio551628$17 implements TrackInfoCallback {
    final Audio551628 outer;
    final AudioItem val$audioItem;

    Audio551628$17(Audio551628 audio551628, AudioItem audioItem) {
        this.outer = audio551628;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo leaves artist, album and genre as empty strings, never null. The views
        // are updated before resetPlayer runs and dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.clearPendingState();

        this.outer.trackTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.outer.trackComment = "";
        this.outer.trackDescription = this.val$audioItem.description;
        this.outer.updateTrackViews();
        this.outer.trackInfoShown = true;

        this.outer.resetPlayer();
        this.outer.showDialog(2);
    }
}
