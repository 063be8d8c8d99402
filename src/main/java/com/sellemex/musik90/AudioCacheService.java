/*
 * Runs as an Android service that owns the cache metadata map (AudioCacheMap) of the current file
 * and coordinates downloading its entries. Requests come as start-command actions or as direct
 * calls on a bound instance. The work is handed to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services, whose local broadcasts come back through four
 * inner receivers that update the map and re-broadcast AudioCache events. A static name-to-map
 * registry lets those services look maps up by file name. Started downloads are counted in
 * activeDownloads and pendingDownloads; each finished, cancelled or failed one releases its slot,
 * and when none remain the map is saved if it changed and the foreground notification is removed.
 */
package com.sellemex.musik90;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground-Service for caching Audio-Files
 * Uses an AudioCacheMap for holding Meta-Data like Status, progress and destination
 */
public class AudioCacheService extends Service implements StatusObserver {

    /**
     * Optional external listener; itemListener null-checks it and calls it after the local
     * STATUS_CHANGE broadcast has been sent.
     */
    private StatusObserver.Listener statusListener;
    /**
     * Static registry shared by every instance, read through getCache and written through
     * registerCache. It is created lazily on the first registration, so getCache returns null
     * until then. ConcurrentHashMap rejects null keys and values, which is why registerCache
     * filters empty names and removes an entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Map of the file named by currentFileName. It is replaced by setCurrentFile and by the merge
     * path of the loader receiver, and it becomes null in onDestroy, so readers null-check it.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;

    // countdown to stop service when no active downloads are left
    private int activeDownloads;
    /**
     * Keys whose download has been started or reported as downloading. It is created on the first
     * add and set back to null whenever the last key is removed, so null and empty mean the same;
     * isPendingDownload accepts both.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    /**
     * hasChangedSinceSave compares these two: lastActivityTime is bumped on each status change and
     * after a load or merge, and lastSaveTime is set when the saver confirms the save in flight.
     * Example: activity at 1000 and last save at 900 means changed.
     */
    private long lastSaveTime, lastActivityTime;

    /**
     * Name of the save or load in flight, or "" when idle. startSaving and loadFile skip a second
     * request for the same name, and the receivers only act on results whose name matches.
     */
    private String savingFileName, loadingFileName;
    /**
     * Package-private name of the file whose map is cacheMap; the downloader receiver compares
     * download tags against it.
     */
    String currentFileName = "";
    /**
     * Name to load once the pending save has finished; every saver outcome (SAVED, CANCELLED,
     * ERROR) loads it, and loadFile clears it when that name is loaded directly.
     */
    private String nextFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts; it is attached to every
     * map the service adopts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileName, String filePath, boolean deleted) {
            if(deleted) {
                broadcastDeleted(fileName,filePath);
            } else {
                // The message is the localized "unable to delete" string with the path filled in.
                broadcastFailure(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Attached as statusListener to the adopted map. Each change is turned into a STATUS_CHANGE
     * broadcast that carries the status name and the key.
     */
    private StatusObserver.Listener itemListener = new StatusObserver.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the activity time first makes hasChangedSinceSave true, so a later
            // saveIfChanged persists this change.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.sellemex.musik90.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sellemex.musik90.extra.STATUS", status.name());
            intent.putExtra("com.sellemex.musik90.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A map exists from construction on, so cacheMap is not null before onCreate. onCreate keeps
     * this map and only then attaches itemListener.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * returns an AudioCacheMap for the specified fileName.
     * @param fileName fileName
     * @return the AudioCacheMap for the specified fileName or null if no cache for this fileName is available
     */
    public static AudioCacheMap getCache(String fileName) {
        // A null or empty name, or a registry not created yet, yields null, the same as an unknown
        // name.
        if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }
    /**
     * register an AudioCache.
     * @param fileName fileName
     * @param cache AudioCacheMap. passing null will unregister the cache
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Empty names are ignored, because an empty name could never be looked up by getCache
        // either.
        if(fileName == null || fileName.length() <= 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        // A null cache unregisters the name, because ConcurrentHashMap cannot hold null values.
        if(cache != null) {
            cacheMaps.put(fileName, cache);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Built once and reused, so progress updates change the same builder. The channel id
     * "audio_cache" matches the channel that onCreate creates on Android 8 and later.
     */
    private Notification.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new Notification.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a key reported several times is stored once.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sellemex.musik90.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellemex.musik90.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries the file name and a readable message.
     */
    final void broadcastFailure(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sellemex.musik90.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellemex.musik90.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sellemex.musik90.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI / TO_PATH pair as the DOWNLOADED broadcast, so receivers can read
     * both the same way.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sellemex.musik90.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellemex.musik90.extra.FROM_URI", key);
        intent.putExtra("com.sellemex.musik90.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sellemex.musik90.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellemex.musik90.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sellemex.musik90.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellemex.musik90.extra.FROM_URI", key);
        intent.putExtra("com.sellemex.musik90.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.sellemex.musik90.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sellemex.musik90.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String key) {
        // A null key or no pending set gives false without touching the set.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    final void saveCache(String fileName) {
        // Saves the current map under the given name, which need not be currentFileName.
        startSaving(fileName, cacheMap);
    }

    /**
     * The map is registered under the name so that AudioCacheSaver can find it through getCache,
     * and then the saver is started as a foreground service. A request for the name already being
     * saved is dropped. A different name replaces savingFileName, so only the latest save's result
     * is honoured: with "a" and then "b" requested, SAVED for "a" no longer matches and is
     * ignored.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if(fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cache); // register temporarily
        serviceIntent.putExtra("com.sellemex.musik90.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    private boolean hasChangedSinceSave() {
        // Strictly greater: equal timestamps count as unchanged.
        return lastActivityTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves under currentFileName; while that is empty, startSaving rejects the call and
        // nothing happens.
        if(hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Starts AudioCacheLoader; its result comes back through AudioCacheLoaderReceiver. A repeated
     * request for the load already in flight is dropped.
     */
    final void loadFile(String fileName) {
        if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.sellemex.musik90.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(serviceIntent);
        // A direct load of the queued name fulfils the queued request, so the saver receiver will
        // not load it a second time.
        if(fileName.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * With no map registered for the name, a fresh map is created, listened to, registered and
     * loaded, and it collects changes while the load runs. When the loader's LOADED for the
     * current name arrives, the receiver calls this again with applyMap true. A registered map
     * that differs from the one in use then gets the in-use map merged into it and becomes
     * current. With a map already registered, it is adopted right away.
     */
    final void setCurrentFile(String fileName, boolean applyMap) {
        AudioCacheMap cache = getCache(fileName);
        if(cache == null) {
            cacheMap = new AudioCacheMap(mapListener);                  // initialize cacheMap to be able to link temporarily
            cacheMap.statusListener = itemListener;                     // set listener
            registerCache(fileName, cacheMap);                          // register cacheMap temporarily
            loadFile(fileName);
        } else {
            cache.deleteListener = mapListener;                     // set listener
            cache.statusListener = itemListener;                    // set listener
            // The identity check avoids merging a map into itself, for example when the registered
            // map is the temporary one created above.
            if(applyMap && cacheMap != null && cache != cacheMap) {
                // merge the previous map into the loaded map if applyMap is true
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // Set after loadFile has been started; the loader answers later through a broadcast, and
        // the LOADED receiver only adopts results for currentFileName, so it sees this name.
        this.currentFileName = fileName;                            // set member to current fileName
    }

    /**
     * initiate a download of the file
     * @param key cache key
     * @param overwrite wether to overwrite the file if it exists in the cache
     * @param playAfterDownload auto-playback after download has finished
     * @param autoplayIntent the PendingIntent which will be used if playAfterDownload is true
     * @return true if download has been started or was already scheduled
     */
    public final boolean startDownload(String key, boolean overwrite, boolean playAfterDownload, PendingIntent autoplayIntent) {
        // A key already pending counts as success, and no second download or slot is started.
        if(isPendingDownload(key)) {
            return true;
        }
        // Needs a map and a non-empty key; otherwise the method returns false at the end.
        if(cacheMap != null && key != null && key.length() > 0) {
            // Without overwrite, a cached key whose file still exists is marked READY and reported
            // as ALREADY_IN_CACHE. If the metadata says cached but the file is gone, the code
            // falls through and downloads it again.
            if(!overwrite && cacheMap.isCached(key)) {
                String outPath = cacheMap.getPath(key);
                File outFile = new File(outPath);
                if(outFile.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.sellemex.musik90.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.sellemex.musik90.extra.FROM_URI", key);
                    intent.putExtra("com.sellemex.musik90.extra.TO_PATH", outPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // When NetworkPolicy does not allow it, nothing is started and false is returned.
            if(NetworkPolicy.isAllowed()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // One slot per started download; the receivers decrement it on each outcome of a
                // pending key and stop the foreground state at zero.
                ++activeDownloads;

                // Promotes the service to the foreground under the id that the progress updates
                // also use, so those updates replace this notification.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // Creates the cache directory if it is missing so the downloader can write to
                // getPath(key); the mkdirs result is not checked.
                File mkd = new File(cacheMap.getDirectory());
                mkd.mkdirs();

                // The suffix obtained for the key is stored on the item before getPath is read
                // below, so TO_PATH is built with it.
                String suffix = cacheMap.getSuffix(key);
                cacheMap.setSuffix(key, suffix);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sellemex.musik90.extra.FROM_URI", key);
                intent.putExtra("com.sellemex.musik90.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.sellemex.musik90.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sellemex.musik90.extra.AUTOPLAY", playAfterDownload);
                // Tags the download with the file whose map asked for it. FileDownloaderReceiver
                // compares the tag with currentFileName to decide whether the result belongs to
                // the current map or must go to AudioCacheUpdater.
                intent.putExtra("com.sellemex.musik90.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.sellemex.musik90.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    // The PendingIntent travels with the download so whichever receiver handles
                    // completion can send it.
                    intent.putExtra("com.sellemex.musik90.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.sellemex.musik90.extra.OVERWRITE", false);
                ArrayList<String> extraList = new ArrayList<>();
                extraList.add("text/html");
                intent.putStringArrayListExtra("com.sellemex.musik90.extra.UNACCEPTABLE_MIME_TYPES", extraList);
                startService(intent);


                // Recorded after the service is started; the later DOWNLOADING broadcast adds the
                // key again, which leaves the set unchanged.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * initiate a download of the file without auto-playback or overwriting
     * @param key cache key
     * @return true if download has been started or was already scheduled
     */
    public final boolean download(String key) {
        // Shorthand for a plain download: no overwrite, no autoplay, no PendingIntent.
        return startDownload(key, false, false, null);
    }

    /**
     * delete the cached file of the specified key
     * @param key cache key
     * @return true if the item was cached and its file has been handled
     */
    public final boolean deleteItem(final String key) {
        // Requires a map, a non-empty key and NetworkPolicy permission. It returns true for any
        // cached key, even when its path is empty, and false otherwise.
        if(cacheMap != null && key != null && key.length() > 0 && NetworkPolicy.isAllowed()) {
            if(cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if(path != null && path.length() > 0) {
                    File file = new File(path);
                    if(file.exists()) {
                        // A true result here means the deletion was requested; the outcome arrives
                        // through the callback. On success the item is reset to not downloaded and
                        // READY and DELETED is broadcast; on failure an ERROR with the path is
                        // broadcast.
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean success) {
                                    if(success) {
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        return true;
                    } else {
                        // The file is already gone, so only the metadata is reset; no DELETED
                        // broadcast is sent in this case.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * return the CacheItem that belongs to the file
     * @param fileName filename
     * @return the CacheItem for the fileName or an empty CacheItem if no map is set
     */
    public final CacheItem getItem(String fileName) {
        // After onDestroy the map is null, and callers then get CacheItem.empty() rather than
        // null.
        if(cacheMap != null) {
            return cacheMap.getItem(fileName);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String fileName) {
        // Without a map no item is known, so this returns false.
        if(cacheMap != null) {
            return cacheMap.hasItem(fileName);
        } else {
            return false;
        }
    }

    /**
     * returns wheter there is a fully downloaded file for the given fileName
     * @param fileName fileName
     * @return wheter the file is cached
     */
    public final boolean isCached(String fileName) {
        if(cacheMap != null) {
            // Reflects the map's flag only; the file on disk is not checked here, unlike in
            // startDownload.
            return cacheMap.isCached(fileName);
        }
        return false;
    }


    /**
     * return the path where the file is stored on disk
     * @param fileName key
     * @return the path to the file stored on disk, or an empty string if the map is not set
     */
    public final String getCachePath(String fileName) {
        // Returns "" rather than null when no map is set, so callers can test the length.
        if(cacheMap != null) {
            return cacheMap.getPath(fileName);
        }
        return "";
    }


    // Service Binding ///////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder constructed with this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // return true to receive call to onRebind next time
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both managers are set first, because the receivers and notifications created below
        // depend on them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8 on; this one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Keeps the map created by the constructor and replaces it only when it is missing or is
        // AudioCacheMap.EMPTY.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Status changes of the map become STATUS_CHANGE broadcasts from here on.
        cacheMap.statusListener = itemListener;  // set observer

        // Each of the four receivers is registered only while its field is null; onDestroy
        // unregisters and nulls them, so one instance never registers a receiver twice.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellemex.musik90.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sellemex.musik90.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sellemex.musik90.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sellemex.musik90.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sellemex.musik90.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellemex.musik90.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sellemex.musik90.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sellemex.musik90.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save guard starts out idle together with the receiver that clears it.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellemex.musik90.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sellemex.musik90.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sellemex.musik90.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sellemex.musik90.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The load guard likewise starts out idle.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellemex.musik90.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sellemex.musik90.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sellemex.musik90.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, and the save guards are reset to "" so the final
        // saveIfChanged below is not dropped by startSaving's same-name check. Its SAVED result is
        // no longer observed by this instance.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set; it saves under currentFileName only if something
        // changed since the last confirmed save.
        saveIfChanged();
        if(cacheMap != null) {
            // A map registered in the static registry can outlive the service, so the listeners
            // that call back into this instance are detached.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default low-memory handling runs; no cache data is released here.
        super.onLowMemory();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only ensure that the service is created. START_NOT_STICKY keeps the
        // system from recreating the service after it is killed.
        String action = intent.getAction();

        if(action.equals("com.sellemex.musik90.AudioCache.action.START")) {
        } else if(action.equals("com.sellemex.musik90.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra, the save falls back to currentFileName; if both are empty,
            // startSaving ignores it.
            String fileName = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
            if(fileName == null || fileName.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // ONLY_IF_CHANGED defaults to false, which means an unconditional save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.sellemex.musik90.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if(action.equals("com.sellemex.musik90.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
            if((fileName == null || fileName.length() == 0)) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // The named file is loaded but not made current; the LOADED receiver only adopts
            // results for currentFileName.
            loadFile(fileName);
        } else if(action.equals("com.sellemex.musik90.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.sellemex.musik90.AudioCache.action.DOWNLOAD")) {
            // All extras default to false or null; a missing key makes startDownload return false,
            // and that result is dropped.
            String key = intent.getStringExtra("com.sellemex.musik90.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sellemex.musik90.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sellemex.musik90.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.sellemex.musik90.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, pendingIntent);
        } else if(action.equals("com.sellemex.musik90.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.sellemex.musik90.extra.FROM_URI");
            // The boolean result is not reported back; outcomes come only as broadcasts.
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }


    // Callback from StatusObserver //////////////////////////////////////////////////////////////
    @Override
    public final void setItemFlag(String key, boolean flag) {
        // The StatusObserver callbacks write to the current map and are ignored while it is null.
        if(cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    static boolean isNotFound(Context ctx, String fileName) {
        // Reads the "notfound_" + name flag from the private "AudioCacheService" preferences;
        // fileName must not be null, and an empty name gives false.
        if(fileName.length() > 0) {
            SharedPreferences sharedPref = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPref != null) {
                return sharedPref.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Sets the same flag that isNotFound reads; apply() writes it in the background, and nothing
     * in this class clears it.
     */
    private static void markNotFound(Context ctx, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPref = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPref != null) {
                SharedPreferences.Editor ed = sharedPref.edit();
                if(ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }


    // FileDownloader Receiver //////////////////////////////////////////////////////////
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The AUDIO_CACHE_FILENAME tag set in startDownload decides ownership.
            // actionForCurrentFile is true when the download was started for the current file, and
            // false for a null tag. Events with another tag still update the map if the key is in
            // it.
            String action = intent.getAction();

            final String fileName = intent.getStringExtra("com.sellemex.musik90.extra.AUDIO_CACHE_FILENAME");
            final boolean actionForCurrentFile = (fileName != null && fileName.equals(currentFileName));
            // DOWNLOADING marks the item, records the key as pending and re-broadcasts it as an
            // AudioCache DOWNLOADING with the target path.
            if("com.sellemex.musik90.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.sellemex.musik90.extra.FROM_URI");
                if(key != null && key.length() > 0 && (actionForCurrentFile || cacheMap.hasItem(key))) {
                    String outPath = intent.getStringExtra("com.sellemex.musik90.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Adds the key if it is missing; for a key recorded by startDownload the set
                    // stays the same.
                    addPendingDownload(key);

                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction("com.sellemex.musik90.AudioCache.broadcast.DOWNLOADING");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("com.sellemex.musik90.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.sellemex.musik90.extra.TO_PATH", outPath);
                    localBroadcastManager.sendBroadcast(downloadIntent);
                }
            }
            // DOWNLOADED is split in two: a map update for the current file or a known key, and a
            // hand-off to AudioCacheUpdater when the tag names another file.
            if("com.sellemex.musik90.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.sellemex.musik90.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(actionForCurrentFile || cacheMap.hasItem(key)) {
                        String outPath = intent.getStringExtra("com.sellemex.musik90.extra.TO_PATH");
                        // The downloaded flag is set before the status, so STATUS_CHANGE listeners
                        // see isCached true for DOWNLOADED.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.sellemex.musik90.extra.AUTOPLAY", false);
                        // Autoplay happens only in this map branch, and a cancelled PendingIntent
                        // is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sellemex.musik90.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the removal below, since removing the key would turn
                        // isPendingDownload false.
                        boolean isPendingDL = (actionForCurrentFile || isPendingDownload(key));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.sellemex.musik90.AudioCache.broadcast.DOWNLOADED");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.sellemex.musik90.extra.FROM_URI", key);
                        downloadIntent.putExtra("com.sellemex.musik90.extra.TO_PATH", outPath);
                        localBroadcastManager.sendBroadcast(downloadIntent);

                        // Releases the slot, clamping at 0. Example: two downloads give 2, the
                        // first DOWNLOADED gives 1, and the second gives 0, which saves the map if
                        // it changed and removes the notification with stopForeground(true).
                        if(isPendingDL) { // release a download-slot
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another file's name goes to AudioCacheUpdater to record
                    // the path in that file's stored cache. This needs a non-empty tag, key and
                    // path, and it runs even when the map branch above did not.
                    if(!actionForCurrentFile) {
                        String outPath = intent.getStringExtra("com.sellemex.musik90.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && (outPath != null && outPath.length() > 0)) {
                            // let the AudioCacheUpdater store the downloaded path in the cache file of the requesting file
                            Intent startIntent = new Intent("com.sellemex.musik90.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All downloader extras are copied, AUTOPLAY and AUTOPLAY_INTENT
                                // included. This lets the updater's SAVED broadcast start playback
                                // when this receiver did not (the key is not in the current map).
                                startIntent.putExtras(intent.getExtras());
                                // When the key is also in the current map, the branch above has
                                // already sent the autoplay intent, so AUTOPLAY is dropped to keep
                                // the updater's SAVED from playing it again.
                                if(cacheMap.hasItem(key)) {
                                    startIntent.removeExtra("com.sellemex.musik90.extra.AUTOPLAY");
                                }
                            }
                            // Set after putExtras, so these values override any copied extras with
                            // the same names.
                            startIntent.putExtra("com.sellemex.musik90.extra.AUDIO_CACHE_FILENAME", fileName);
                            startIntent.putExtra("com.sellemex.musik90.extra.KEY", key);
                            startIntent.putExtra("com.sellemex.musik90.extra.PATH", outPath);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            } else if("com.sellemex.musik90.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS only refreshes the notification; the item's progress in the map is not
                // changed here.
                String key = intent.getStringExtra("com.sellemex.musik90.extra.FROM_URI");
                if(key != null && key.length() > 0 && (actionForCurrentFile || cacheMap.hasItem(key))) {
                    long bytes = intent.getLongExtra("com.sellemex.musik90.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.sellemex.musik90.extra.TOTAL_BYTES", 0);
                    String name = "";
                    String path = intent.getStringExtra("com.sellemex.musik90.extra.TO_PATH");
                    if(path != null) {
                        // The shown name is the part after the last '/' (or '\' when there is no
                        // '/'). Example: "/cache/a/song.mp3" gives "song.mp3"; a path with no
                        // separator is shown whole.
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        name = path;
                        if(i >= 0) {
                            // The pre-increment skips the separator itself.
                            name = path.substring(++i);
                        }
                    }

                    // Missing extras default to 0 for both bytes and total; the long values are
                    // cast to int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)max, (int)bytes, false)
                            .build();
                    // Posting under the foreground id replaces the notification shown by
                    // startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.sellemex.musik90.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // CANCELLED marks the item and then releases the slot the same way as DOWNLOADED.
                String key = intent.getStringExtra("com.sellemex.musik90.extra.FROM_URI");
                if(key != null && key.length() > 0 && (actionForCurrentFile || cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    // Events for the current file release a slot even when the key is not in
                    // pendingDownloads.
                    if(actionForCurrentFile || isPendingDownload(key)) { // release a download-slot
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.sellemex.musik90.FileDownloader.broadcast.ERROR".equals(action)) {
                // ERROR marks the item, broadcasts an error, then releases the slot like the other
                // outcomes.
                String key = intent.getStringExtra("com.sellemex.musik90.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(actionForCurrentFile || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.sellemex.musik90.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is forwarded in the FILE extra; otherwise
                        // the generic broadcastError is used.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.sellemex.musik90.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.sellemex.musik90.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if(actionForCurrentFile || isPendingDownload(key)) { // release a download-slot
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    // AudioCacheLoader Receiver /////////////////////////////////////////////////////////////////
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch reads FILENAME; MERGE_AND_DELETE marks loads whose result is folded into
            // the current map rather than adopted by name.
            String action = intent.getAction();

            if("com.sellemex.musik90.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileNameParam = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
                if(fileNameParam != null && fileNameParam.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sellemex.musik90.extra.MERGE_AND_DELETE", false);
                    // Only for names other than currentFileName: the loaded map must be registered
                    // under that name, gets the listeners, absorbs the current map, becomes
                    // current and is registered under currentFileName.
                    if(mergeAndDelete) { // merge and delete the file that the loaded map has been persisted to
                        boolean ok = false;
                        if(fileNameParam.length() > 0 && !fileNameParam.equals(currentFileName)) {
                            AudioCacheMap loadedForMerge = getCache(fileNameParam);
                            if(loadedForMerge != null) {
                                loadedForMerge.deleteListener = mapListener;       // set listener
                                loadedForMerge.statusListener = itemListener;      // set listener
                                if(loadedForMerge != cacheMap) {
                                    if(cacheMap != null) {
                                        // Same direction as in setCurrentFile: the in-use map is
                                        // merged into the loaded one, which then replaces it.
                                        loadedForMerge.merge(cacheMap);
                                    }
                                }
                                cacheMap = loadedForMerge;
                                // Re-registering under the current name makes
                                // getCache(currentFileName) return the merged map.
                                registerCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the delete result is ignored.
                                File delFile = getFileStreamPath(fileNameParam);
                                String absPath = delFile.getAbsolutePath();
                                if(delFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(absPath);
                                }
                                // mark + unregister
                                markNotFound(AudioCacheService.this, fileNameParam);// prevent further loading
                                // Removes the source name from the registry directly; its map now
                                // lives on under currentFileName.
                                if(fileNameParam != null && fileNameParam.length() > 0 && cacheMaps != null) { // unregister
                                    cacheMaps.remove(fileNameParam);
                                }
                                ok = true;
                            }
                        }
                        // When the map was not registered or the name was the current one, nothing
                        // is broadcast and no error is reported.
                        if(ok) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileNameParam); // merged and deleted
                        }
                    } else {
                        // A plain LOADED is adopted only for currentFileName; results for other
                        // names are ignored here.
                        if (fileNameParam.equals(currentFileName)) {
                            // applyMap true merges the changes gathered in the temporary map while
                            // loading into the loaded map.
                            setCurrentFile(fileNameParam, true);
                            if(fileNameParam.equals(nextFileName)) {
                                nextFileName = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileNameParam);
                            // The guard is cleared last, once the loaded map is in place.
                            loadingFileName = "";
                        }
                    }
                }
            } else if("com.sellemex.musik90.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileNameParam = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
                // Only the load in flight is reported as cancelled and cleared.
                if(fileNameParam != null && fileNameParam.equals(loadingFileName)) {
                    broadcastCancelled(fileNameParam);
                    loadingFileName = "";
                }
            } else if("com.sellemex.musik90.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileNameParam = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sellemex.musik90.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged; nothing is broadcast and loadingFileName
                // is unchanged. markNotFound ignores a null name.
                if(mergeAndDelete) {
                    // mark the missing file so it is not loaded again
                    markNotFound(AudioCacheService.this, fileNameParam);
                } else {
                    // A missing file for the load in flight becomes a generic error and frees the
                    // guard.
                    if (fileNameParam != null && fileNameParam.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.sellemex.musik90.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileNameParam = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sellemex.musik90.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped silently; only the load in flight is reported.
                if(!mergeAndDelete) {
                    if (fileNameParam != null && fileNameParam.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Cache auto-Save ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results are honoured only for savingFileName, so a superseded save cannot clear the
            // guard of the newer one.
            if("com.sellemex.musik90.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String returnedKey = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
                if(returnedKey != null && returnedKey.equals(savingFileName)) {
                    // Taken when the result arrives; hasChangedSinceSave stays false until the
                    // next status change or load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sellemex.musik90.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sellemex.musik90.extra.FILENAME", returnedKey);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the queued load starts; that load runs after the save
                    // whatever its outcome, as in the two branches below.
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if("com.sellemex.musik90.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String returnedKey = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
                if(returnedKey != null && returnedKey.equals(savingFileName)) {
                    // A cancelled save is reported with its name, and the queue moves on as after
                    // SAVED.
                    broadcastCancelled(returnedKey);
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if("com.sellemex.musik90.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String returnedKey = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
                if(returnedKey != null && returnedKey.equals(savingFileName)) {
                    // A failed save gets the generic error; lastSaveTime is kept, so the changes
                    // still count as unsaved.
                    broadcastError();
                    savingFileName = "";
                    if(nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }


    // AudioCacheUpdater Receiver ////////////////////////////////////////////////////////////////

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // path is read only in the SAVED branch; the other branches need just the key.
            String key = null, path = null;
            if("com.sellemex.musik90.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // SAVED means the updater stored the path in another file's cache; AUTOPLAY is
                // present unless the downloader receiver removed it.
                key = intent.getStringExtra("com.sellemex.musik90.extra.KEY");
                if(key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.sellemex.musik90.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.sellemex.musik90.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.sellemex.musik90.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // For a pending key, the key is removed, DOWNLOADED is broadcast and the slot
                    // is released as in FileDownloaderReceiver.
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path); // broadcast updated filepath

                        // release download-slot
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys that are not pending still get the DOWNLOADED broadcast with the
                        // updated path, but no slot is released.
                        broadcastDownloaded(key, path); // broadcast updated filepath
                    }
                }
            } else if("com.sellemex.musik90.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the slot of a pending key; no broadcast is
                // sent.
                key = intent.getStringExtra("com.sellemex.musik90.extra.KEY");
                if(key != null && key.length() > 0) {

                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.sellemex.musik90.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update, like a cancelled one, only releases the slot of a pending key;
                // no error is broadcast.
                key = intent.getStringExtra("com.sellemex.musik90.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPendingDownload(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
