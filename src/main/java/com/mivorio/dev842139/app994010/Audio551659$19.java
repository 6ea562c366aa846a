package com.mivorio.dev842139.app994010;

import android.widget.Toast;

final class Audio551659$19
    implements Runnable
{

    final Audio551664 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast, because duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio551659$19(Audio551664 audio)
    {
        this$0 = audio;
    }
}
