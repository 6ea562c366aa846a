/*
 * Closes dialog 3 and opens dialog 2 for the bound item. It also clears the pending item and
 * metadata task and resets the scroll position.
 */
package com.mivorio.dev842139.app994010;

/**
 * Same path as Audio551659TrackInfoCallback but without track info: every text field is blank, and only the
 * item's title and description are kept.
 */
final class Audio551659ShowInfoRunnable
    implements Runnable
{

    final Audio551664 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when dialog 2 is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio551659ShowInfoRunnable(Audio551664 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }
}
