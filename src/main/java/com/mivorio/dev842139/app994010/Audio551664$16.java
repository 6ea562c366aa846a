package com.mivorio.dev842139.app994010;

final class Audio551664$16 implements DialogListener.ResultListener {
    final Audio551664 owner;
    final AudioItem track;

    Audio551664$16(Audio551664 audio, AudioItem item) {
        owner = audio;
        track = item;
    }

    @Override
    public final void onResult(AudioResult trackinfo2) {
        owner.showTrackInfo(track, trackinfo2);
    }

    @Override
    public final void onError(String streamMetadata, int errorCode) {
        // Only error codes -3 and -1 keep the failed address in lastBadHtml. Other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = streamMetadata;
    }

}
