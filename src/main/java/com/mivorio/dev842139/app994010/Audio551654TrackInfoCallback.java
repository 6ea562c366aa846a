/*
 * Ends a tag fetch for one item by closing dialog 3 and opening dialog 2. Tags fill artist, album
 * and year when present, and the item fills title and description. Pending item and metadata task
 * are cleared either way.
 */
package com.mivorio.dev842139.app994010;

final class Audio551654TrackInfoCallback implements TrackInfoCallback
{
	final Audio551664	owner;
    final AudioItem item;

    Audio551654TrackInfoCallback(final Audio551664 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        // When trackInfo is null, artist, album and year are cleared so values from an earlier
        // item never show.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The stream status is blanked on both branches.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Dialog 3 is removed first, and showingTrackInfo is set before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.metadataTask = null;
        this.owner.showDialog(2);
    }
}
