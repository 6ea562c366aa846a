package com.mivorio.dev842139.app994010;

final class AudioTrackInfoCallback implements TrackInfoCallback {
		private final Audio551664 audio;
		private final AudioItem item;
		
		AudioTrackInfoCallback(final Audio551664 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album
			// and year to empty strings so earlier values are not shown.
			audio.removeDialog(3);
    		audio.pendingItem = null;
    		
    		audio.trackInfoTitle = item.title;
    		if (trackInfo != null) {
    			audio.trackInfoArtist = trackInfo.artist;
    			audio.trackInfoAlbum = trackInfo.album;
    			audio.trackInfoYear = trackInfo.year;
    		}
    		else {
    			audio.trackInfoArtist = "";
    			audio.trackInfoAlbum = "";
    			audio.trackInfoYear = "";
    		}
    		audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
    		audio.trackInfoScrollY = 0;
        	
        		audio.showingTrackInfo = true;
        		audio.metadataTask = null;
        		audio.showDialog(2);
		}
	}
