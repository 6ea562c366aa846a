/*
 * Runs when track info cannot be fetched: it removes dialog 3 on the outer Audio551649, then shows
 * a long toast saying so.
 */
package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551649TrackInfoFailedRunnable implements Runnable {
    final Audio551649 outer;

    Audio551649TrackInfoFailedRunnable(final Audio551649 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
