/*
 * Replaces dialog 3 with dialog 2 for an item without fetched tags. Pending item and metadata task
 * are cleared, title and description come from the item, and the scroll position starts at 0.
 */
package com.mivorio.dev842139.app994010;

final class Audio551654ShowInfoRunnable implements Runnable
{
	final Audio551664	owner;
	final AudioItem		item;

    Audio551654ShowInfoRunnable(final Audio551664 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; all track fields are cleared
        // to empty strings.
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.metadataTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when dialog 2 is requested.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
