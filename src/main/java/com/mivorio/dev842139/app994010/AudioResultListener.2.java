package com.mivorio.dev842139.app994010;

/**
 * Forwards results for one item to its Audio551647 owner.
 */
final class AudioResultListener implements AudioResultLoader.ResultListener
{
	final Audio551647 owner;
	final AudioItem item;

	AudioResultListener(Audio551647 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(AudioResult result)
	{
		Audio551647.access$3300(owner, item, result);
	}

	/**
	 * Other codes leave failedPlaylistId unchanged, so an earlier value stays.
	 */
	@Override
	public void onStatus(String playlistId, int status)
	{
		// Remember the value only for status codes -3 and -1
		if (status == -3 || status == -1)
			owner.failedPlaylistId = playlistId;
	}
}
