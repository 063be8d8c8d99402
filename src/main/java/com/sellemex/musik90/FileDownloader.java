/*
 * Runs queued download requests one by one on the IntentService worker thread, streaming each HTTP
 * response into a ".part" file beside TO_PATH and renaming it on success. Meanwhile the main
 * thread records cancels in a map that the worker checks before and during each download. Every
 * outcome (DOWNLOADING, PROGRESS, CANCELLED, ERROR, DOWNLOADED) is sent as a local broadcast
 * carrying all the request's extras, so receivers tell requests apart by FROM_URI or TO_PATH.
 * Requests and cancels should carry TIMESTAMP, since a cancel stops only requests whose timestamp
 * is not later than its own.
 */
package com.sellemex.musik90;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time and reports through local broadcasts that
 * echo the request's extras. CANCEL is handled in onStartCommand, so it reaches a running download
 * at once: the download and any queued one of that URI started before the cancel stop.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.sellemex.musik90.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.sellemex.musik90.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.sellemex.musik90.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts while bytes arrive; the final report after the loop
     * is sent regardless of it.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    /** URI -> time of its last CANCEL; downloads requested up to then are cancelled */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel recorded here is seen by
     * the worker's checks while a download is still reading. The map is written here and read on
     * the worker thread, which is why it is concurrent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if(uri != null) {
                // A cancel without TIMESTAMP uses the current time. Example: a request stamped
                // 1000 and a cancel at 1500 give 1000 <= 1500, so it is cancelled; a request
                // stamped 2000 still downloads.
                cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
            // still queued, so the service stops only when the queue is done; onHandleIntent skips it
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP defaults to 0, so any recorded cancel of its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if(uri == null || uri.isEmpty() || toPath == null || toPath.isEmpty()) {
            broadcastError(intent, "missing URI or path");
            return;
        }
        if(isCancelled(uri, timestamp)) {
            broadcast(new Intent(PREFIX + "CANCELLED"), intent);
            return;
        }
        broadcast(new Intent(PREFIX + "DOWNLOADING"), intent);

        File target = new File(toPath);
        // Bytes go to the .part file first, so the file at TO_PATH only appears whole, through the
        // rename below.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(type != null && refused != null) {
                // Drops parameters and case before comparing: "Audio/MPEG; charset=x" is compared
                // as "audio/mpeg".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for(String r : refused) {
                    if(mime.equalsIgnoreCase(r)) {
                        broadcastError(intent, "unacceptable content type " + mime + " for " + uri);
                        return;
                    }
                }
            }
            long total = connection.getContentLengthLong();
            File dir = target.getParentFile();
            if(dir != null) {
                // The result is ignored; if the folder cannot be made, FileOutputStream throws and
                // the catch below broadcasts an ERROR.
                dir.mkdirs();
            }
            // lastReport starts at 0, so the first chunk always triggers a progress report.
            long bytes = 0, lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while((n = in.read(buffer)) >= 0) {
                    // Checked before each chunk is written; breaking lets try-with-resources close
                    // both streams before the .part file is deleted below.
                    if(isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    if(now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            // Catches both a break out of the loop and a cancel that arrived after the last read.
            if(isCancelled(uri, timestamp)) {
                temp.delete();
                broadcast(new Intent(PREFIX + "CANCELLED"), intent);
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown; then the bytes read serve
            // as the total, so the last report reads 5000 of 5000 rather than 5000 of -1.
            broadcastProgress(intent, bytes, total > 0 ? total : bytes);
            if(!temp.renameTo(target)) {
                temp.delete();
                broadcastError(intent, "unable to write " + toPath);
                return;
            }
            broadcast(new Intent(PREFIX + "DOWNLOADED"), intent);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelled.get(uri);
        // Equal times count as cancelled.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = new Intent(PREFIX + "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcast(intent, request);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = new Intent(PREFIX + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent, request);
    }

    /** sends intent with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...) */
    private void broadcast(Intent intent, Intent request) {
        // Because of this category, a receiver's IntentFilter must also list CATEGORY_DEFAULT to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
