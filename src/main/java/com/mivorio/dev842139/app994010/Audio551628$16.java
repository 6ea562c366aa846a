package com.mivorio.dev842139.app994010;

final class Audio551628$16 implements DialogListener.ResultListener {
    final Audio551664 outer;
    final AudioItem val$audioItem;

    Audio551628$16(Audio551664 audio551628, AudioItem audioItem) {
        this.outer = audio551628;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        this.outer.showTrackInfo(this.val$audioItem, audioResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }
    }
}
