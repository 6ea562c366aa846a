/*
 * Static checks that the download cache consults: whether cached files may be used, whether a
 * download may start now and whether the cache directory is usable.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Rules of the download cache: whether cached files may be used, whether downloading is allowed
 * now and whether cache storage is usable. They read the application context.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Cached files may be used when the cache storage is usable. */
    public static boolean isCachingPermitted() {
        // No condition beyond a usable cache directory applies.
        return isCacheAvailable();
    }

    /** Downloading is allowed while the device is connected to a network. */
    public static boolean isDownloadingPermitted() {
        Context context = MivorioApplication.getAppContext();
        // Before the application context is set, downloading is never permitted.
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Any connected active network counts, whatever its type.
        return info != null && info.isConnected();
    }

    /** The cache directory (in the app's files dir) exists or can be made. */
    public static boolean isCacheAvailable() {
        String dir = AudioCacheMap.getCacheRoot();
        // An empty root is unusable; otherwise the check creates the directory if missing, so
        // calling it can change the file system.
        return dir.length() > 0 && (new java.io.File(dir).isDirectory() || new java.io.File(dir).mkdirs());
    }
}
