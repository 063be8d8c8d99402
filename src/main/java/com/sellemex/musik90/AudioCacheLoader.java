/*
 * Loads a saved cache map on an IntentService worker, one request at a time, and reports the
 * outcome as a local broadcast whose action is PREFIX plus the result word. The map is registered
 * with AudioCacheService only when loading succeeds and the service has not been destroyed
 * meanwhile.
 */
package com.sellemex.musik90;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files and registers the map with
 * AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (service stopped while reading)
 * or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.sellemex.musik90.AudioCacheLoader.broadcast.";
    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
        String result;
        // A missing or empty name skips reading entirely and reports ERROR.
        if(fileName == null || fileName.isEmpty()) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, fileName);
                // A map read after onDestroy is dropped rather than registered, and CANCELLED is
                // reported instead.
                if(stopped) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellemex.musik90.extra.FILENAME", fileName);
        // The flag is only echoed back for the receiver, false when the request lacks it.
        broadcast.putExtra("com.sellemex.musik90.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sellemex.musik90.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
