package com.mivorio.dev842139.app994010;

/**
 * Replaces dialog 3 with dialog 2 and fills the dialog fields from the fetched track info and the
 * item.
 */
final class Audio551659$17
  implements com.mivorio.dev842139.app994010.TrackInfoCallback
{

    final Audio551664 this$0;
    final AudioItem val$item;

    Audio551659$17(Audio551664 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year become empty strings rather than null.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The stream status always starts empty, whatever the track info holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.metadataTask = null;
        this$0.showDialog(2);
    }
}
