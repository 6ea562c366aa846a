/*
 * Downloads each request from FROM_URI into a ".part" file beside TO_PATH on the IntentService
 * worker, one request at a time, then renames the file into place. Cancellations are recorded as
 * soon as they arrive, in a static map from uri to time, and both the queued check and the read
 * loop compare each request's TIMESTAMP against it. Each outcome (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) goes out as a local broadcast carrying the request's extras.
 */
package com.mivorio.dev842139.app994010;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports each step by local
 * broadcast (every broadcast echoes the request's extras). CANCEL stops the download of FROM_URI
 * under way and drops queued ones requested before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Every extra key is this prefix plus a name such as FROM_URI or TIMESTAMP.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app994010.extra.";
    private static final String BROADCAST = "com.mivorio.dev842139.app994010.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.mivorio.dev842139.app994010.FileDownloader.action.CANCEL";

    /** Uri → time of its last CANCEL; requests made before that time are cancelled. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread at once, not behind the queue, so a cancel
        // recorded here is seen by a download already in its read loop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel time is now. Example: a cancel at 1500 cancels a
                // request stamped 1000, while one stamped 2000 proceeds.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL is queued too (and ignored there), so the service stops after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Equal times count as cancelled; a request with no TIMESTAMP reads as 0, so any cancel
        // for its uri stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String what, String message) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers tell which download a broadcast belongs to.
        intent.putExtras(request);
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already handled in onStartCommand and do nothing here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // A request cancelled while it waited in the queue is reported without connecting.
        if (isCancelled(from, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File target = new File(to);
        // An existing target without OVERWRITE is an error, and nothing is fetched.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "ERROR", "File exists: " + to);
            return;
        }
        // Data goes to the ".part" file first, so the target path only ever appears complete
        // through the rename.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast(intent, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx status is accepted; other statuses end the request with an error naming the
            // code and uri.
            if (code / 100 != 2) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + from);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters are dropped before the case-insensitive compare: "audio/MPEG;
                // charset=x" becomes "audio/MPEG".
                String mime = type.split(";")[0].trim();
                for (String r : refused) {
                    if (r.equalsIgnoreCase(mime)) {
                        broadcast(intent, "ERROR", "Unacceptable content type " + mime + ": " + from);
                        return;
                    }
                }
            }
            // -1 when the server gives no length; it is forwarded as TOTAL_BYTES all the same.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel is noticed between chunks of up to 16 KB; the chunk just read is
                    // not written.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most every 500 ms; lastReport starting at 0 makes the
                    // first chunk report.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        // Progress extras go on a copy, so the later final broadcast does not
                        // carry them.
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled or failed download leaves no ".part" file behind.
                part.delete();
                broadcast(intent, "CANCELLED", null);
            } else if (!part.renameTo(target)) {
                part.delete();
                broadcast(intent, "ERROR", "Cannot write " + to);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException | RuntimeException e) {
            // Exceptions, including a URL that cannot be parsed, remove the partial file and
            // broadcast their text as the error.
            part.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
