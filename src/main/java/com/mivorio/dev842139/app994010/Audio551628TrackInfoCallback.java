/*
 * Receives the fetched tags for one item and swaps dialog 3 for dialog 2. Artist, album and year
 * come from the tags when present, while title and description always come from the item. The
 * pending item and metadata task are cleared on both outcomes.
 */
package com.mivorio.dev842139.app994010;

final class Audio551628TrackInfoCallback implements TrackInfoCallback {
    final Audio551664 outer;
    final AudioItem audioItem;

    Audio551628TrackInfoCallback(Audio551664 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo leaves artist, album and year as empty strings, never null. The scroll
        // is reset before the task is dropped and dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.pendingItem = null;

        // The title comes from the item, never from the tags, whether or not tags arrived.
        this.outer.trackInfoTitle = this.audioItem.title;
        // Example: a non-null trackInfo with artist "A" sets trackInfoArtist to "A"; a null one
        // sets it to "".
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The stream status is always cleared, whether or not track info arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;

        // The task reference is dropped only after every field is set.
        this.outer.metadataTask = null;
        this.outer.showDialog(2);
    }
}
