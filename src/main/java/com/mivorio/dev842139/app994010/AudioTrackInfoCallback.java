package com.mivorio.dev842139.app994010;

final class AudioTrackInfoCallback implements TrackInfoCallback {
		private final Audio551633 audio;
		private final AudioItem item;
		
		AudioTrackInfoCallback(final Audio551633 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album
			// and genre to empty strings so earlier values are not shown.
			audio.removeDialog(3);
    		audio.onTrackEnded();
    		
    		audio.infoTitle = item.title;
    		if (trackInfo != null) {
    			audio.infoArtist = trackInfo.artist;
    			audio.infoAlbum = trackInfo.album;
    			audio.infoGenre = trackInfo.genre;
    		}
    		else {
    			audio.infoArtist = "";
    			audio.infoAlbum = "";
    			audio.infoGenre = "";
    		}
    		audio.infoComment = "";
			audio.infoDescription = item.description;
    		audio.updateTrackInfo();
        	
        		audio.showingInfo = true;
        		audio.refreshInfoViews();
        		audio.showDialog(2);
		}
	}
