/*
 * Holds the seven numbers and title of a SHOUTcast status line as parsed by DialogListener, fixed
 * once built.
 */
package com.mivorio.dev842139.app994010;

/**
 * A SHOUTcast server's status line. {@link #empty()} is the one shared instance meaning none.
 */
final class AudioResult {
    /**
     * All zeros, so the shared empty result reads as offline with no listeners.
     */
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    /** 0 means offline. */
    final int streamStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the status line's field order, with current listeners first and stream
     * status second, not the field order declared above.
     */
    AudioResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static AudioResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
