/*
 * Opens dialog 2 for an item with no fetched tags, after closing dialog 3. Artist, album, year and
 * stream status are set to empty strings, and the scroll position starts at 0.
 */
package com.mivorio.dev842139.app994010;

final class Audio551664ShowInfoRunnable implements Runnable {
    final Audio551664 owner;
    final AudioItem track;

    Audio551664ShowInfoRunnable(Audio551664 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void run() {
        // The same as the loaded-info callback but without track info: the pending load is
        // dropped and only title and description are filled.
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when dialog 2 is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
