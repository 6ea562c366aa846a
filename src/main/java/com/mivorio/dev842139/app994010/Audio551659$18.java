package com.mivorio.dev842139.app994010;

/**
 * Same path as Audio551659$17 but without track info: every text field is blank, and only the
 * item's title and description are kept.
 */
final class Audio551659$18
    implements Runnable
{

    final Audio551664 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.metadataTask = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio551659$18(Audio551664 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
