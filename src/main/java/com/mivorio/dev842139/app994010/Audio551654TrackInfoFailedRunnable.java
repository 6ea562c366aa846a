/*
 * Handles a failed tag fetch; pendingItem and metadataTask keep their values, and dialog 2 is not
 * shown.
 */
package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551654TrackInfoFailedRunnable implements Runnable
{
    final Audio551664 owner;

    Audio551654TrackInfoFailedRunnable(final Audio551664 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports in a long toast that track info is unavailable.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
