/*
 * Lists the single way the player plays a track, STREAM.
 */
package com.mivorio.dev842139.app994010;

/**
 * How the player plays a track.
 */
public enum PlayerType {
    STREAM
}
