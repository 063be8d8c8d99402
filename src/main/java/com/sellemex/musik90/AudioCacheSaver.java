package com.sellemex.musik90;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name. Started in the foreground. Broadcasts SAVED, CANCELLED (service stopped before
 * writing) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.sellemex.musik90.AudioCacheSaver.broadcast.";
    /**
     * One id per service instance, used for every startForeground call it makes.
     */
    private final int notificationId = NotificationIdGenerator.next();
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache service started with startForegroundService in the foreground, with a small
     * notification on the "audio_cache" channel. Called on every start, as each
     * startForegroundService asks for it.
     */
    static void showForeground(Service service, int id) {
        // The channel is created on every start. Creating an existing channel again does not add a
        // second one.
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = service.getString(R.string.audio_manager_notification_channel);
        manager.createNotificationChannel(new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(service, "audio_cache")
                .setContentTitle(name)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build();
        // The platform requires startForeground soon after startForegroundService, or it stops the
        // app.
        service.startForeground(id, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super.onStartCommand queues the intent for the worker thread.
        showForeground(this, notificationId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.sellemex.musik90.extra.FILENAME");
        // With no map registered under the name, the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // Checked before writing, so a stopped service writes nothing.
        if(stopped) {
            result = "CANCELLED";
        } else if(map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellemex.musik90.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
