package com.mivorio.dev842139.app994010;

final class Audio551654$17 implements TrackInfoCallback
{
	final /* synthetic */ Audio551654	this$0;
    final /* synthetic */ AudioItem item;

    Audio551654$17(final Audio551654 audio551654, final AudioItem audioItem) {
        this.this$0 = audio551654;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio551654.access$5300(this.this$0);
        // When trackInfo is null, artist, album and genre are cleared so values from an earlier
        // item never show.
        this.this$0.itemTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackDetail = "";
        this.this$0.itemDescription = this.item.description;
        Audio551654.access$5100(this.this$0);
        // Dialog 3 is removed first, and infoLoaded is set before dialog 2 is shown.
        this.this$0.infoLoaded = true;
        Audio551654.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
