/*
 * Stand-in for the ad service's configuration (not rebuilt): the ad positions the app names.
 */
package com.mivorio.dev842139.app994010;

public final class AdConfig {
    private AdConfig() {}

    public enum Position {
        CONTENT
    }
}
