package com.mivorio.dev842139.app994010;

final class Audio551649ReloadRunnable implements Runnable {
    final Audio551649 outer;
    final AudioItem item;

    Audio551649ReloadRunnable(final Audio551649 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This follows the same steps as the track-info callback, but resets state first and
        // leaves every metadata field blank.
        outer.removeDialog(3);
        outer.unregisterReceiver();
        outer.resetTrackState();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.updateTrackViews();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
