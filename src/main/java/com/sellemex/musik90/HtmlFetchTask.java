/*
 * Fetches the status page from a stream's server on the background thread and turns its body text
 * into a StreamMetadata that is handed to the listener on the main thread. The failing step's code
 * and the URL are stored in fields during doInBackground and read in onPostExecute, which
 * AsyncTask runs afterwards. The listener therefore always receives some metadata, and when a step
 * failed it first gets the error report.
 */
package com.sellemex.musik90;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the Shoutcast status page (7.html) on the server of a stream into a StreamMetadata.
 * On failure the listener gets onError(location, code) and then StreamMetadata.empty().
 */
public class HtmlFetchTask extends BaseTask<String, Void, StreamMetadata> {

    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int code);
    }

    /** The page could not be read. */
    static final int ERROR_READ = -1;
    /** The page is not a status page. */
    static final int ERROR_FORMAT = -3;

    private static final int TIMEOUT_MS = 5000;
    /**
     * Cap on bytes kept from the page; it is checked before each read, so up to 4095 bytes beyond
     * it can be kept.
     */
    private static final int MAX_BYTES = 64 * 1024;
    // Shoutcast v1 sends the stream itself, not the page, to clients that are not browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) Musik90";

    private final Listener listener;
    private String location;
    private int error;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Kept for onPostExecute, which passes it to onError.
        location = params[0];
        final String page;
        try {
            page = read(location);
        } catch(IOException | RuntimeException e) {
            error = ERROR_READ;
            return StreamMetadata.empty();
        }
        // StreamMetadata.parse returns null when the text is not a status page; that case becomes
        // ERROR_FORMAT.
        final StreamMetadata metadata = StreamMetadata.parse(bodyText(page));
        if(metadata == null) {
            error = ERROR_FORMAT;
            return StreamMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // error stays 0 on success, and both error codes are negative.
        if(error != 0) {
            listener.onError(location, error);
        }
        listener.onMetadata(metadata);
    }

    private static String read(String location) throws IOException {
        final URL stream = new URL(location);
        final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try(InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int n;
                // Stops at end of stream or once 64 KiB are held.
                while(out.size() < MAX_BYTES && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    /** The text of the page's body, tags removed and entities decoded. */
    private static String bodyText(String page) {
        final String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body");
        // Without "<body" the whole page is used; otherwise the text starts after that tag's '>',
        // and if no '>' follows, indexOf gives -1 and start becomes 0.
        start = start < 0 ? 0 : lower.indexOf('>', start) + 1;
        // Without a closing tag, the text runs to the end of the page.
        int end = lower.indexOf("</body", start);
        if(end < 0) {
            end = page.length();
        }
        return Html.fromHtml(page.substring(start, end), Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
