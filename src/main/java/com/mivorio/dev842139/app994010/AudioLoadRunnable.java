package com.mivorio.dev842139.app994010;

final class AudioLoadRunnable implements Runnable {
		private final Audio551664 audio;
		private final AudioItem item;
		
		AudioLoadRunnable(final Audio551664 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(3);
    		audio.pendingItem = null;
    		// Unlike AudioTrackInfoCallback, the task is dropped before the info fields are set.
    		// Every field except title and description is blanked.
    		audio.metadataTask = null;
    		audio.trackInfoTitle = item.title;
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    		audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
    		audio.trackInfoScrollY = 0;
        	
        		audio.showingTrackInfo = true;
        		audio.showDialog(2);
        }
	}
