package com.mivorio.dev842139.app994010;

final class AudioLoadRunnable implements Runnable {
		private final Audio551633 audio;
		private final AudioItem item;
		
		AudioLoadRunnable(final Audio551633 audio, final AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(3);
    		audio.onTrackEnded();
    		// Unlike AudioTrackInfoCallback, views are refreshed before the info fields are set.
    		// Every field except title and description is blanked.
    		audio.refreshInfoViews();
    		audio.infoTitle = item.title;
    		audio.infoArtist = "";
    		audio.infoAlbum = "";
    		audio.infoGenre = "";
    		audio.infoComment = "";
			audio.infoDescription = item.description;
    		audio.updateTrackInfo();
        	
        		audio.showingInfo = true;
        		audio.showDialog(2);
        }
	}
