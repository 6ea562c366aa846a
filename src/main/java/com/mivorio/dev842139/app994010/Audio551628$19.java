package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551628$19 implements Runnable {
    final Audio551664 outer;

    Audio551628$19(Audio551664 audio551628) {
        this.outer = audio551628;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
