package com.mivorio.dev842139.app994010;

final class Audio551649TrackInfoCallback implements TrackInfoCallback {
    final Audio551649 outer;
    final AudioItem item;

    Audio551649TrackInfoCallback(final Audio551649 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog and receiver are torn down before the track fields are rewritten.
        outer.removeDialog(3);
        outer.unregisterReceiver();

        outer.trackTitle = item.title;

        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            // A null result blanks all three fields, so values from a previous track do not
            // remain.
            outer.trackArtist = outer.trackAlbum = outer.trackGenre = "";
        }

        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.updateTrackViews();
        // The loaded flag is set only after the views are updated, and dialog 2 is shown last.
        outer.trackInfoLoaded = true;
        outer.resetTrackState();
        outer.showDialog(2);
    }
}
