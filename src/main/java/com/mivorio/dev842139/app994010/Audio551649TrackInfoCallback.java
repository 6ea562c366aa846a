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
        // The dialog and the pending item are cleared before the track fields are rewritten.
        outer.removeDialog(3);
        outer.gettingTrackInfo = null;

        outer.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks all three fields, so values from a previous track do not
            // remain.
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The shown flag is set only after the scroll is reset, and dialog 2 is shown last.
        outer.showingTrackInfo = true;
        outer.loadTask = null;
        outer.showDialog(2);
    }
}
