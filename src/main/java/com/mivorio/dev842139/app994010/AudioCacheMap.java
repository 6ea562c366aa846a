/*
 * Keeps per-address download records (file name, downloaded flag, state, size) in insertion order,
 * bounded by a capacity. Adding a new key through obtain calls trim, which removes the oldest
 * entries and deletes their files. Public accessors synchronize on the map. setState notifies
 * statusListener outside the lock, and only when the state actually changes. write and read turn
 * the map into a JSON array and back, and read sizes the loaded map with AudioCacheService's
 * default capacity.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track address (the key), in the order they were added.
 * Past its capacity the oldest entry is dropped and its file deleted. The files live in one cache
 * directory inside the app's files dir; entries keep only the file name.
 */
public class AudioCacheMap {

    /**
     * Capacity 0 means any key added through obtain is removed by the trim that follows, so EMPTY
     * never keeps entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheListener {
        void onFileDeleted(String from, String to, boolean success);
    }

    /**
     * Called from setState after the lock is released, and only when the state differs from the
     * old one.
     */
    public TrackListHolder.StatusListener statusListener;
    public CacheListener cacheListener;
    /**
     * trim removes entries while the size exceeds this value; 0 or less keeps nothing.
     */
    private final int capacity;
    /**
     * Insertion order puts the oldest entry first, so trim removes from the front. A put on an
     * existing key keeps its place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheListener cacheListener) {
        this.capacity = capacity;
        this.cacheListener = cacheListener;
    }

    static String getCacheRoot() {
        Context context = MivorioApplication.getAppContext();
        // Returns an empty string when no application context is available.
        return context == null ? "" : new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getCacheDirectory() {
        return getCacheRoot();
    }

    /** The entry for key, added (and the oldest dropped past the capacity) when absent. */
    private CacheItem obtain(String key) {
        // Example with capacity 2 holding A and B: obtain("C") adds C, the size becomes 3, and
        // trim removes A and deletes A's file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // The loop stops once the size is within capacity, or when no entries are left to remove.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> oldest = it.next();
            it.remove();
            String name = oldest.getValue().fileName;
            // An entry that never got a file name only leaves the map; no file is touched.
            if (name != null && name.length() > 0) {
                File file = new File(getCacheDirectory(), name);
                // The listener hears only about files that existed, with the key, the absolute
                // path and the result of delete; otherwise the delete is attempted silently.
                if (file.exists() && cacheListener != null) {
                    cacheListener.onFileDeleted(oldest.getKey(), file.getAbsolutePath(), file.delete());
                } else {
                    file.delete();
                }
            }
        }
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem.CacheState old;
        // The lock covers only the read and the write of the state; the listener is called after
        // it is released.
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.state;
            item.state = state;
        }
        // Example: setting DOWNLOADED twice notifies once, because the second call finds old equal
        // to state.
        if (old != state && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * The size is stored first, then setState applies the state with its notify-on-change rule.
     */
    public void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).size = size;
        }
        setState(key, state);
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setItemDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized boolean isItemDownloaded(String key) {
        CacheItem item = items.get(key);
        // An absent key counts as not downloaded.
        return item != null && item.downloaded;
    }

    /** Full path of the file of a key, or of a stored file name given instead of a key. */
    public synchronized String getItemPath(String keyOrName) {
        // A key is looked up first; if there is no such entry, the argument is taken as a file
        // name. Example: "ab.mp3" with no entry resolves to "ab.mp3" inside the cache directory.
        if (keyOrName == null) return "";
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.fileName : keyOrName;
        if (name == null || name.length() == 0) return "";
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized void setItemPath(String key, String name) {
        obtain(key).fileName = name;
    }

    /** A file name not used by another entry nor on disk, ending as the track's address does. */
    public synchronized String generateFileNameForItem(String key) {
        String ext = "";
        // Keeps the dot and an alphanumeric extension of up to four characters. Example:
        // "song.mp3" has the dot at 4, 8 - 4 = 4 <= 5, so ".mp3"; "x.backup" gives 8 - 1 = 7 > 5,
        // so no extension.
        String last = Uri.parse(key).getLastPathSegment();
        int dot = last == null ? -1 : last.lastIndexOf('.');
        if (dot >= 0 && last.length() - dot <= 5 && last.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            ext = last.substring(dot);
        }
        // toHexString prints the hash as unsigned, so a negative hash gives eight hex digits;
        // different keys can share a hash, hence the loop below.
        String base = Integer.toHexString(key.hashCode());
        String name = base + ext;
        // Tries base, then base_1, base_2 and so on with the same extension until a name is free
        // in both the map and the directory.
        for (int n = 1; isNameTaken(name); n++) {
            name = base + "_" + n + ext;
        }
        return name;
    }

    /**
     * Called only from synchronized methods, so the entries are read under the map's lock.
     */
    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) return true;
        }
        return new File(getCacheDirectory(), name).exists();
    }

    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        // Returns an empty string, never null, when the key or its name is absent.
        return item == null || item.fileName == null ? "" : item.fileName;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // An absent key reports NONE.
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /** A copy of the entry, or an empty item when the key is absent. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized boolean hasItem(String key) {
        // A null key returns false without a lookup.
        return key != null && items.containsKey(key);
    }

    /** Copies the other map's entries into this one; they replace entries under the same key. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under the other map's lock, which is released before this map's lock
        // is taken, so the two locks are never held at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                // Removing before putting moves a merged key to the newest position; put alone
                // would keep its old place.
                items.remove(e.getKey());
                items.put(e.getKey(), e.getValue().copy());
            }
            // A single trim after all merges removes the oldest entries beyond capacity and
            // deletes their files.
            trim();
        }
    }

    /** Writes the entries as JSON to file. */
    synchronized void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // JSONObject.put with a null fileName leaves the field out, and read then restores
                // it as an empty string.
                array.put(new JSONObject().put("key", e.getKey()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("state", item.state.name()).put("size", item.size));
            }
            // The file is opened only after the whole array is built, so a JSONException never
            // truncates an existing file.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(array.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle one exception type.
            throw new IOException(e);
        }
    }

    /** Reads a map written by write. */
    static AudioCacheMap read(File file) throws IOException {
        // The array is sized from the file length, and the loop stops when it is full or read
        // returns 0 or less.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) off += n;
        } finally {
            in.close();
        }
        // The capacity comes from the default size, not from the file, so a file with more entries
        // loses its oldest ones, along with their files, while being read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.obtain(o.getString("key"));
                item.fileName = o.optString("fileName", "");
                item.downloaded = o.optBoolean("downloaded");
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as IOException.
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                // A missing size reads as 0 and a missing downloaded flag as false.
                item.size = o.optInt("size");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
