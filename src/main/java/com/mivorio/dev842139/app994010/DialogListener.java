/*
 * Fetches a SHOUTcast server's 7.html status page in the background and parses its comma-separated
 * line into an AudioResult. doInBackground returns that result or a negative Integer code, and
 * onPostExecute routes it to the listener's onResult or onError with the stream address.
 */
package com.mivorio.dev842139.app994010;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's server status. Fetches the SHOUTcast status line, the 7.html page at the
 * stream's base address, whose body reads "current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate, song title".
 */
final class DialogListener extends MetadataTask {

    interface ResultListener {
        void onResult(AudioResult result);

        /**
         * @param url  the stream address whose status page failed
         * @param code -1 when the page could not be fetched, -3 when it could not be read
         */
        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;

    DialogListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Kept in a field so onPostExecute can hand it to onError.
        url = (String) params[0];
        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the stream itself rather than the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 counts as not fetched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            page = out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The song title may itself hold commas, so the line is split into at most 7 fields.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            // A short line is a page that could not be read.
            return -3;
        }
        try {
            // The field order matches AudioResult's constructor: current, status, peak, max,
            // unique, bitrate.
            return new AudioResult(parse(fields[0]), parse(fields[1]), parse(fields[2]), parse(fields[3]),
                    parse(fields[4]), parse(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return -3;
        }
    }

    private static int parse(String field) {
        // Trimming accepts spaces after the commas; any other non-digit text throws and gives -3.
        return Integer.parseInt(field.trim());
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof AudioResult) {
            listener.onResult((AudioResult) result);
        } else {
            // Every result other than an AudioResult is one of the Integer codes above.
            listener.onError(url, (Integer) result);
        }
    }
}
