/*
 * Handles SET_DOWNLOADED requests one at a time on an IntentService worker: it finds the cache map
 * for the given file name, records the key's download path and status, saves the map, and answers
 * with a local broadcast carrying all of the request's extras. Each start first puts the service
 * in the foreground through AudioCacheSaver.showForeground.
 */
package com.sellemex.musik90;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file, else a new one) and saves it. Started in the
 * foreground. Broadcasts SAVED, CANCELLED (service stopped before writing) or ERROR, echoing the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.sellemex.musik90.AudioCacheUpdater.broadcast.";
    private final int notificationId = NotificationIdGenerator.next();
    /**
     * Set by onDestroy and read by the worker thread; a request handled after destruction saves
     * nothing.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this, notificationId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without any broadcast.
        if(intent == null || !"com.sellemex.musik90.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.sellemex.musik90.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sellemex.musik90.extra.KEY");
        String path = intent.getStringExtra("com.sellemex.musik90.extra.PATH");
        String result = "ERROR";
        // All three extras must be non-empty; otherwise ERROR is reported without touching any
        // map.
        if(fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if(map == null) {
                    try {
                        // A registered map is changed in place; otherwise the saved file is read,
                        // and a missing file starts an empty map. Other read failures end in
                        // ERROR.
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                if(stopped) {
                    result = "CANCELLED";
                } else {
                    // setPath must come first: setDownloaded keeps an existing path and would
                    // otherwise store a derived one.
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.save(this, fileName);
                    result = "SAVED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match the answer to it.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
