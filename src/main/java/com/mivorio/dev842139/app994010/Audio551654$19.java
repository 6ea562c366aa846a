package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551654$19 implements Runnable
{
    final /* synthetic */ Audio551664 this$0;

    Audio551654$19(final Audio551664 audio551654) {
        this.this$0 = audio551654;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports in a long toast that track info is unavailable.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
