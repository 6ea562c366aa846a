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
        // This follows the same steps as the track-info callback, but clears the pending fetch
        // first and leaves every metadata field blank.
        outer.removeDialog(3);
        outer.gettingTrackInfo = null;
        outer.loadTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
