/*
 * Finishes a tag fetch for one item and swaps dialog 3 for dialog 2. Title and description come
 * from the item, and artist, album and year come from the tags. The stream status is always
 * blanked.
 */
package com.mivorio.dev842139.app994010;

final class Audio551664TrackInfoCallback implements TrackInfoCallback {
    final Audio551664 owner;
    final AudioItem track;

    Audio551664TrackInfoCallback(Audio551664 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and
        // year instead of keeping the previous values.
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = track.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The metadata task is dropped only after all fields are set, just before dialog 2 opens.
        owner.metadataTask = null;
        owner.showDialog(2);
    }

}
