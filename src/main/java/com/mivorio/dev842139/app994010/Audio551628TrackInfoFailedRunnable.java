/*
 * Handles a failed tag fetch by closing dialog 3 and showing a long toast; pendingItem and
 * metadataTask are left unchanged.
 */
package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551628TrackInfoFailedRunnable implements Runnable {
    final Audio551664 outer;

    Audio551628TrackInfoFailedRunnable(Audio551664 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 2 is not shown on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
