/*
 * Runs when a track-info lookup fails: it closes the loading dialog and shows a long toast saying
 * the info is unavailable.
 */
package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio551664 owner;

	TrackInfoFailedRunnable(Audio551664 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// dialog 3 shows loading progress
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
