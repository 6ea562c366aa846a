package com.mivorio.dev842139.app994010;

final class Audio551654$18 implements Runnable
{
	final /* synthetic */ Audio551654	this$0;
	final /* synthetic */ AudioItem		item;

    Audio551654$18(final Audio551654 audio551654, final AudioItem audioItem) {
        this.this$0 = audio551654;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; all track fields are cleared
        // to empty strings.
        this.this$0.removeDialog(3);
        Audio551654.access$5300(this.this$0);
        Audio551654.access$5500(this.this$0);
        this.this$0.itemTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackDetail = "";
        this.this$0.itemDescription = this.item.description;
        Audio551654.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
