/*
 * Completes a tag fetch for one item: dialog 3 is closed, the owner's fields are filled, and
 * dialog 2 is opened. The title always comes from the item, as does the description.
 */
package com.mivorio.dev842139.app994010;

/**
 * Replaces dialog 3 with dialog 2 and fills the dialog fields from the fetched track info and the
 * item.
 */
final class Audio551659TrackInfoCallback
  implements com.mivorio.dev842139.app994010.TrackInfoCallback
{

    final Audio551664 owner;
    final AudioItem item;

    Audio551659TrackInfoCallback(Audio551664 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // The pending item is cleared whether or not tags arrived.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream status always starts empty, whatever the track info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The metadata task is dropped only after every field has been filled.
        owner.metadataTask = null;
        owner.showDialog(2);
    }
}
