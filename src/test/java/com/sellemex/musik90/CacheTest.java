/*
 * Robolectric tests that drive the audio cache end to end. A local server on port 8090 serves
 * src/main/assets, Host launches the activity, and commands come from context-menu selections or
 * from intents sent to AudioCacheService. A local receiver records each cache broadcast into
 * events as "STATUS file" or "ACTION uri", and the tests filter that list by key or by prefix.
 * setUp clears the service's static map registry so each test starts as if in a new process, and
 * tearDown stops the server, the receiver and the host. Queued work is run through Host.settle or
 * waitFor before each assertion.
 */
package com.sellemex.musik90;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The audio cache, driven through the context menu groups 11-19 and AudioCacheService intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of the extra keys, as in X + "FROM_URI".
     */
    private static final String X = "com.sellemex.musik90.extra.";
    /**
     * Served from src/main/assets/evening.wav, as the byte comparison below checks.
     */
    private static final String REMOTE = "http://localhost:8090/files/evening.wav";
    /**
     * A download the tests treat as never ending by itself.
     */
    private static final String STREAM = "http://localhost:8090/stream";
    /**
     * A file the server lacks, so its download ends in ERROR.
     */
    private static final String MISSING = "http://localhost:8090/files/none.wav";
    /**
     * Menu item ids used as the list rows of REMOTE and STREAM.
     */
    private static final int REMOTE_ROW = 2;
    private static final int STREAM_ROW = 3;

    private standin.StandInServer server;
    private Host host;
    /**
     * A thread-safe list, since broadcasts may be recorded while a test reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String status = intent.getStringExtra(X + "STATUS");
            final String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            events.add(status != null ? status + " " + intent.getStringExtra(X + "FILE")
                    : action + " " + intent.getStringExtra(X + "FROM_URI"));
        }
    };

    @Before
    public void setUp() throws Exception {
        // the registry of maps is static: a new test is a new process
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Serves the assets under /files/, so REMOTE fetches evening.wav.
        server = new standin.StandInServer(8090, new File("src/main/assets"));
        server.start();
        final IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction("com.sellemex.musik90.AudioCache.broadcast." + a);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match; broadcasts with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        // host is still null if a test failed before launching it.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void downloadThenDeleteThenDownloadAndPlayFromContextMenu() throws Exception {
        host = Host.launch();
        final AudioCacheService cache = Host.service(AudioCacheService.class);

        // Group 12 downloads the row's track, and the recorded statuses show the whole run, from
        // QUEUED to DOWNLOADED.
        select(12, REMOTE_ROW);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(REMOTE));
        final File file = new File(cache.getCachePath(REMOTE));
        // The cached copy lies inside the map's directory.
        assertTrue(file.getPath().startsWith(cache.cacheMap.getDirectory() + "/"));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/evening.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(REMOTE));

        // Group 19 deletes the cached file, clears its flag and broadcasts DELETED.
        select(19, REMOTE_ROW);
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));
        assertTrue(events.contains("DELETED " + REMOTE));

        // Group 11 downloads the track again and starts playing that same location.
        select(11, REMOTE_ROW);
        assertTrue(file.exists());
        final AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().location);
    }

    /** CANCEL of a running download; DOWNLOADED, ERROR and CANCELLED each release one slot. */
    @Test
    public void eachDownloadReleasesOneSlotAndCancelStopsARunningOne() throws Exception {
        host = Host.launch();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // Three downloads at once: REMOTE succeeds, MISSING fails and STREAM keeps running, so
        // only STREAM's slot should stay taken.
        send("DOWNLOAD", REMOTE);
        send("DOWNLOAD", MISSING);
        send("DOWNLOAD", STREAM); // never ends by itself: no settling
        // STREAM never settles, so the looper is stepped until it reaches DOWNLOADING.
        waitFor(() -> cache.cacheMap.getStatus(STREAM) == CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.cacheMap.getStatus(REMOTE));
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(MISSING));
        // 1 remains because REMOTE and MISSING each gave their slot back when they ended.
        assertEquals(1, (int) ReflectionHelpers.getField(cache, "activeDownloads"));
        // The service stays in the foreground while a download runs.
        assertFalse(shadowOf(cache).isForegroundStopped());

        // Group 13 cancels STREAM's running download.
        select(13, STREAM_ROW);
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(STREAM));
        final String path = cache.getCachePath(STREAM);
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertEquals(0, (int) ReflectionHelpers.getField(cache, "activeDownloads"));
        // Once no download is left, the queue is gone and the foreground ends.
        assertNull(ReflectionHelpers.getField(cache, "pendingDownloads"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A download-and-play started while another cache file was current starts playback once when it ends. */
    @Test
    public void autoplayDownloadOfAnEarlierCacheFilePlaysOnce() {
        host = Host.launch();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        select(12, REMOTE_ROW); // the key is in the current map
        final Intent play = new Intent(AudioService.ACTION_PLAY, null, host.activity, AudioService.class);
        // Starts FileDownloader directly, naming a different map file and a PendingIntent for
        // ACTION_PLAY to fire when the download ends.
        host.activity.startService(new Intent(host.activity, FileDownloader.class)
                .putExtra(X + "FROM_URI", REMOTE).putExtra(X + "TO_PATH", cache.getCachePath(REMOTE))
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(host.activity, 0, play, 0)));
        Host.settle();
        // Exactly one ACTION_PLAY start among all service starts in the app.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> AudioService.ACTION_PLAY.equals(i.getAction())).count());
    }

    /** SAVE_CACHE, load on the next start, mark unplayed, ALREADY_IN_CACHE, and CacheSyncTask. */
    @Test
    public void cachedTrackIsSavedLoadedAndSyncedWithItsFile() throws Exception {
        // External storage is reported mounted for the save and the reload below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Host.launch();
        select(12, REMOTE_ROW);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // A progress of 1500 that must survive the reload.
        cache.setItemProgress(REMOTE, 1500);
        final File saved = host.activity.getFileStreamPath("audio_cache.dat");
        saved.delete(); // written when the last download ended
        // The key is null, so FROM_URI goes out as a null extra.
        send("SAVE_CACHE", null);
        Host.settle();
        assertTrue(saved.exists());

        host.stop(); // the process ends: the next one loads the map from the file
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = Host.launch();
        cache = Host.service(AudioCacheService.class);
        final File file = new File(cache.getCachePath(REMOTE));
        assertTrue(file.exists());
        assertTrue(cache.isCached(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(REMOTE).status);
        // The saved progress came back along with the status.
        assertEquals(1500, cache.getItem(REMOTE).progress);

        // Group 18 marks the track unplayed, resetting its progress to 0.
        select(18, REMOTE_ROW);
        assertEquals(0, cache.getItem(REMOTE).progress);

        events.clear();
        // A DOWNLOAD of a key already cached ends with ALREADY_IN_CACHE and takes no slot.
        send("DOWNLOAD", REMOTE);
        Host.settle();
        // READY status events are left out of the comparison.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE " + REMOTE), events.stream()
                .filter(e -> !e.startsWith("READY")).collect(Collectors.toList()));
        assertEquals(0, (int) ReflectionHelpers.getField(cache, "activeDownloads"));

        leaveAndReturn(); // CacheSyncTask keeps the flag of a file that is there
        assertTrue(cache.isCached(REMOTE));
        // With the file gone, the next return to the activity clears its cached flag.
        assertTrue(file.delete());
        leaveAndReturn();
        assertFalse(cache.isCached(REMOTE));
    }

    /**
     * The activity's map file is merged into the shared one once and deleted: the shared map's entries
     * win, and a downloaded file no entry points at any more is deleted and reported.
     */
    @Test
    public void activityCacheFileIsMergedOnceAndDeleted() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The empty map's directory, where all four one-byte files are made.
        final File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        final File a = touch(dir, "a.wav"), b = touch(dir, "b.wav"), c = touch(dir, "c.wav"), m = touch(dir, "m.wav");
        final String k1 = "http://h/1.wav", k2 = "http://h/2.wav", k3 = "http://h/3.wav";
        // Activity map: k1 to a, k2 to b, k3 to m.
        save(context, "Audio201110_cache.dat", k1, a, k2, b, k3, m);
        // Shared map: k1 to c, k2 to a.
        save(context, "audio_cache.dat", k1, c, k2, a);

        host = Host.launch();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        // The shared entries win, so k1 keeps c and k2 keeps a; k3, found only in the activity
        // map, is added.
        assertEquals(c.getPath(), cache.getCachePath(k1));
        assertEquals(a.getPath(), cache.getCachePath(k2));
        assertTrue(cache.isCached(k3));
        assertTrue(a.exists() && c.exists() && m.exists()); // a.wav: k2's file now
        // b.wav was k2's file in the activity map but lost to a.wav, so it is deleted and a single
        // DELETED is sent for k2.
        assertFalse(b.exists());
        assertEquals(Arrays.asList("DELETED " + k2), events.stream()
                .filter(e -> e.startsWith("DELETED")).collect(Collectors.toList()));
        final File merged = context.getFileStreamPath("Audio201110_cache.dat");
        assertFalse(merged.exists());

        // A new activity map written after the merge is not read on the next return: the file
        // stays and its key is not added.
        save(context, "Audio201110_cache.dat", "http://h/4.wav", m);
        leaveAndReturn();
        assertTrue(merged.exists());
        assertFalse(cache.hasItem("http://h/4.wav"));
    }

    /**
     * The menu item id is the row and the group is the command. onContextItemSelected must report
     * the choice handled, and queued work then runs.
     */
    private void select(int group, int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(host.activity.onContextItemSelected(item));
        Host.settle();
    }

    /**
     * Sends the action under ...AudioCache.action. with the key as FROM_URI.
     */
    private void send(String action, String key) {
        host.activity.startService(new Intent("com.sellemex.musik90.AudioCache.action." + action, null,
                host.activity, AudioCacheService.class).putExtra(X + "FROM_URI", key));
    }

    /**
     * Pauses and stops the activity, then restarts and resumes it, running queued work after each
     * half; the tests expect syncing and merging to run on the return.
     */
    private void leaveAndReturn() {
        host.controller.pause().stop();
        Host.settle();
        host.controller.restart().resume();
        Host.settle();
    }

    /**
     * Status words of the events that end with this key, in arrival order.
     */
    private List<String> statuses(String key) {
        return events.stream().filter(e -> e.endsWith(" " + key)).map(e -> e.split(" ")[0])
                .collect(Collectors.toList());
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) {
        // 1000 rounds of an idle plus a 10 ms park give the 10 s limit, and the loop ends as soon
        // as done holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000L);
        }
        // Fails the test if done still doesn't hold at the limit.
        assertTrue(done.getAsBoolean());
    }

    private static File touch(File dir, String name) throws Exception {
        dir.mkdirs();
        // One byte, so the file exists with content.
        return Files.write(new File(dir, name).toPath(), new byte[] {1}).toFile();
    }

    /** Writes a map of downloaded entries (key, file, key, file...) to the app's file name. */
    private static void save(Context context, String name, Object... entries) throws Exception {
        final AudioCacheMap map = new AudioCacheMap(null);
        // entries holds pairs: entries[i] is a key and entries[i + 1] its File, and each pair is
        // marked downloaded.
        for (int i = 0; i < entries.length; i += 2) {
            map.setPath((String) entries[i], ((File) entries[i + 1]).getPath());
            map.setDownloaded((String) entries[i], true);
        }
        // Written under the given name among the app's files, where the service later finds it.
        map.save(context, name);
    }
}
