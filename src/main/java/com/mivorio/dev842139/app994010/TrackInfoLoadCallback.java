package com.mivorio.dev842139.app994010;

/**
 * Fills the owner's track info fields and then shows dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audio551664 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio551664 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		// dialog 3 shows loading progress, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The stream status is always blank, even when TrackInfo is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.metadataTask = null;
		owner.showDialog(2);
	}
}
