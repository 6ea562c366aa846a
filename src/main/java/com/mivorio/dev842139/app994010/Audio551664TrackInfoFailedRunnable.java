/*
 * Handles a failed tag fetch by closing dialog 3 and showing a long toast; the owner's fields are
 * not touched.
 */
package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551664TrackInfoFailedRunnable implements Runnable {
    final Audio551664 owner;

    Audio551664TrackInfoFailedRunnable(Audio551664 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
