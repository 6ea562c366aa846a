package com.mivorio.dev842139.app994010;

final class Audio551654$18 implements Runnable
{
	final /* synthetic */ Audio551664	this$0;
	final /* synthetic */ AudioItem		item;

    Audio551654$18(final Audio551664 audio551654, final AudioItem audioItem) {
        this.this$0 = audio551654;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; all track fields are cleared
        // to empty strings.
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
