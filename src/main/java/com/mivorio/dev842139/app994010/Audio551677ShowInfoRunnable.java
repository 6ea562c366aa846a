/*
 * Shows track info for an item using only its own title and description. It clears the pending
 * item and metadata task, resets the other fields to empty and the scroll to the top, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev842139.app994010;

final class Audio551677ShowInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio551664 audio;

	Audio551677ShowInfoRunnable(Audio551664 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// Empty strings, not null, so the dialog shows blank fields for metadata that was never
		// looked up.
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
