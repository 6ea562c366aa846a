package com.mivorio.dev842139.app994010;

final class Audio551664$17 implements TrackInfoCallback {
    final Audio551664 owner;
    final AudioItem track;

    Audio551664$17(Audio551664 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo1) {
        // Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and
        // year instead of keeping the previous values.
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = track.title;
        if (trackinfo1 != null) {
            owner.trackInfoArtist = trackinfo1.artist;
            owner.trackInfoAlbum = trackinfo1.album;
            owner.trackInfoYear = trackinfo1.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.metadataTask = null;
        owner.showDialog(2);
    }

}
