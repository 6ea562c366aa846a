/*
 * Holds the tags passed to TrackInfoCallback; any field left unset stays null.
 */
package com.mivorio.dev842139.app994010;

/** The tags read from an audio file. */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
    String year;
}
