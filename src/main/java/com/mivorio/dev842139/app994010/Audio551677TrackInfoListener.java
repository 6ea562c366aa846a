/*
 * Receives looked-up track info for an item and fills the activity's track-info fields from it. It
 * takes title and description from the item and artist, album and year from the result, clears the
 * pending item and metadata task, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev842139.app994010;

final class Audio551677TrackInfoListener implements TrackInfoCallback {
	final AudioItem item;
	final Audio551664 audio;

	Audio551677TrackInfoListener(Audio551664 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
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
