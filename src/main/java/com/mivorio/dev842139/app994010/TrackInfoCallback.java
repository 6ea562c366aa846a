/*
 * Receives the result of reading one file's tags, either a TrackInfo or null.
 */
package com.mivorio.dev842139.app994010;

interface TrackInfoCallback {
    /** @param trackInfo the file's tags, or null when none were found */
    void onTrackInfo(TrackInfo trackInfo);
}
