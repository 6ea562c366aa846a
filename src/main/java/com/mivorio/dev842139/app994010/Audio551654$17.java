package com.mivorio.dev842139.app994010;

final class Audio551654$17 implements TrackInfoCallback
{
	final /* synthetic */ Audio551664	this$0;
    final /* synthetic */ AudioItem item;

    Audio551654$17(final Audio551664 audio551654, final AudioItem audioItem) {
        this.this$0 = audio551654;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        // When trackInfo is null, artist, album and year are cleared so values from an earlier
        // item never show.
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        // Dialog 3 is removed first, and showingTrackInfo is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.metadataTask = null;
        this.this$0.showDialog(2);
    }
}
