/*
 * Handles a failed tag fetch; pending item and metadata task are left as they are, and dialog 2 is
 * not opened.
 */
package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551659TrackInfoFailedRunnable
    implements Runnable
{

    final Audio551664 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio551659TrackInfoFailedRunnable(Audio551664 audio)
    {
        owner = audio;
    }
}
