package com.mivorio.dev842139.app994010;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and stream status
 * are always blank.
 */
final class TrackInfoLoadRunnable implements Runnable
{
	final Audio551664 owner;
	final AudioItem item;

	TrackInfoLoadRunnable(Audio551664 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		// dialog 3 shows loading progress, dialog 2 shows the track info
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
