/*
 * Runs each request on the IntentService worker thread. onHandleIntent maps the ringtone type to a
 * public directory, builds a sanitised file name, has copyAudio write the audio to a .part file,
 * renames it into place, replaces any MediaStore row for that path and makes the new row the
 * default for the type. Success is announced with a RINGTONE_SET local broadcast. Any exception
 * deletes the partial file and sends ERROR with the message in EXTRA_ERROR_MESSAGE. copyAudio
 * chooses between an asset, the file AudioService reports as cached, and an HTTP download.
 */
package com.mivorio.dev842139.app994010;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track's audio (an asset,
 * the download cache's file, or the remote file) is copied into the public folder for that kind
 * of sound, added to the MediaStore and made the default. The screens have already checked the
 * storage, the permissions, live streams and telephony.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys of the request extras: the AudioItem parcelable, the asset folder and a RingtoneManager
     * TYPE_* int.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev842139.app994010.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev842139.app994010.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev842139.app994010.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast actions for the outcome; only the failure carries EXTRA_ERROR_MESSAGE.
     */
    public static final String RINGTONE_SET = "com.mivorio.dev842139.app994010.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev842139.app994010.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app994010.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // The name labels the worker thread; IntentService queues requests and runs them one at a
        // time on that thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // -1 marks a missing type, which the switch's default turns into an error broadcast.
        int type = intent.getIntExtra(RINGTONE_TYPE, -1);
        // Declared outside the try so the catch can delete a partial copy.
        File part = null;
        try {
            String dirName;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    dirName = Environment.DIRECTORY_RINGTONES;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    dirName = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    dirName = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    throw new IOException("Invalid type: " + type);
            }
            // Creates the directory if it is missing; a path that exists but is not a directory
            // fails here, because mkdirs then returns false.
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = item.title != null && item.title.length() > 0 ? item.title : "audio";
            }
            // Every character outside letters, digits, dot, underscore, space and hyphen becomes
            // an underscore, e.g. "My Song (live).mp3" becomes "My Song _live_.mp3", so the name
            // never holds a path separator.
            name = name.replaceAll("[^A-Za-z0-9._ -]", "_");
            // The audio is copied beside the target first, so a failed copy leaves an earlier one.
            part = new File(dir, name + ".part");
            // copyAudio returns the server's Content-Type only for HTTP downloads; it matters only
            // when the extension gives no MIME type.
            String contentType = copyAudio(item, folder, part);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            if (mimeType == null) {
                mimeType = contentType != null && contentType.startsWith("audio/") ? contentType.split(";")[0].trim() : "audio/mpeg";
            }
            File file = new File(dir, name);
            // Only a finished copy is renamed to the target name; if the rename fails, the catch
            // removes the .part file.
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            // DATA holds the absolute path, which the delete below also matches on.
            values.put(MediaStore.MediaColumns.DATA, path);
            // The title falls back to the file name when the item has none.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // Exactly one of the three flags is true, because the switch accepted only these three
            // types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            // A row left from an earlier copy of the same file is replaced.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            // A null URI means the provider refused the row, and it becomes an error broadcast.
            Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                throw new IOException("Cannot add " + path + " to the media store");
            }
            // Writes the system default for exactly this type and no other.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
        } catch (Exception e) {
            if (part != null) {
                // Removes a partial copy; after a successful rename the .part path no longer
                // exists and the delete does nothing.
                part.delete();
            }
            Intent error = new Intent(ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Copies the asset at folder + "/" + uri, the download cache's file when it holds the track,
     * or else the remote file, and returns the remote file's content type (null for the others).
     */
    private String copyAudio(AudioItem item, String folder, File to) throws IOException {
        String contentType = null;
        InputStream in;
        HttpURLConnection connection = null;
        // Assets are opened relative to the folder when one is given, e.g. folder "ringtones" and
        // uri "bell.mp3" open "ringtones/bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            // A non-null path means the download cache holds the track, so no network request is
            // made.
            String cached = AudioService.getCachedPath(item.uri);
            if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Connecting fails after 15 s and any single read that stalls for 30 s fails, so a
                // dead server cannot hold the worker thread indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                // Any status outside 200–299 is an error, e.g. 404 / 100 = 4. The connection is
                // closed here because the finally below has not been entered yet.
                if (code / 100 != 2) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                // The header may be null or carry parameters; onHandleIntent handles both.
                contentType = connection.getContentType();
                in = connection.getInputStream();
            }
        }
        // The nested finally blocks close the output, then the input, then the connection, even
        // when a read or write throws.
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                // Copies in 8 KB chunks, so memory use does not grow with the file's size.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return contentType;
    }
}
