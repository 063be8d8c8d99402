package com.sellemex.musik90;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Plays the part of Android that Robolectric only records. A service the app starts (startService,
 * startForegroundService, a sent service PendingIntent) or binds is created once and handed its intent or
 * binder on the main looper, as ActivityThread does; it is destroyed once stopped (stopService, a matching
 * stopSelf) and unbound. IntentService workers and AsyncTasks are waited for by {@link #settle()}. The media
 * device is ShadowMediaPlayer, given {@link #TRACK_MS} of media for any data source.
 * Every test gets it: robolectric.properties names {@link Services} as the shadow of ContextImpl.
 */
public final class Host {

    /** Length of every track the media stand-in plays. */
    public static final int TRACK_MS = 3000;
    private static final long TIMEOUT_MS = 15000;

    private static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    private static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();
    private static Application app;
    /** AsyncTasks executed and not yet through onPostExecute's post (a pool hands a task on before it shows as active). */
    private static final AtomicInteger asyncTasks = new AtomicInteger();

    public final ActivityController<Audio201110> controller;
    public final Audio201110 activity;

    private Host(ActivityController<Audio201110> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the manifest's launcher activity with the launcher's intent, and settles. */
    public static Host launch() {
        final Application context = host();
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null || !Audio201110.class.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("the manifest's launcher activity is not Audio201110: " + intent);
        }
        final Host host = new Host(Robolectric.buildActivity(Audio201110.class, intent).setup());
        settle();
        return host;
    }

    /** Runs the main looper, the started services, IntentService workers and AsyncTasks until all are quiet. */
    public static void settle() {
        host();
        // The deadline is wall-clock time, because worker threads and pool tasks run in real time.
        // It is checked only while something is still busy.
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        int quiet = 0;
        // Two quiet passes in a row are needed. Reaping a stopSelf, or a task that finishes just
        // after a check, can post more work to the main looper.
        while (quiet < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            reapStopped();
            final String busy = busy();
            quiet = busy == null ? quiet + 1 : 0;
            if (busy != null && System.currentTimeMillis() > end) {
                throw new IllegalStateException("not settled after " + TIMEOUT_MS + " ms: " + busy);
            }
            // A 5 ms pause lets IntentService workers and AsyncTask pool threads move on between
            // passes.
            LockSupport.parkNanos(5_000_000L);
        }
    }

    /** Lets {@code ms} of (fake) time pass in steps, settling after each, so timers and playback move on. */
    public static void advance(long ms) {
        // Time moves in steps of at most 100 ms, settling after each. For example, advance(250)
        // idles for 100, 100 and 50 ms and settles three times. Zero or a negative value does
        // nothing.
        for (long left = ms; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            settle();
        }
    }

    /** The running instance of a service, or null when none runs. */
    public static <T extends Service> T service(Class<T> type) {
        final Running r = running.get(new ComponentName(host(), type));
        return r == null ? null : type.cast(r.service);
    }

    /** Stops and destroys the activity, settles, then destroys the services still running (the process ends). */
    public void stop() {
        controller.pause().stop().destroy();
        settle();
        // The keys are copied because entries are removed while looping. Services are destroyed in
        // creation order without onUnbind, as when a process ends.
        for (ComponentName name : new ArrayList<>(running.keySet())) {
            running.remove(name).service.onDestroy();
        }
        bound.clear();
    }

    /** The shadow of ContextImpl that hands starts, stops and binds on to {@link Host}. */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {

        /** ShadowContextImpl's startForegroundService hands on to this. */
        @Implementation
        protected ComponentName startService(Intent intent) {
            // The super call keeps Robolectric's record of started intents, so its own queries
            // still see them.
            super.startService(intent);
            return start(intent);
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            super.stopService(intent);
            final ComponentName name = resolve(intent);
            if (name == null || !running.containsKey(name)) {
                return false;
            }
            // The stop is posted so it runs after any start posted before it, in the order
            // ActivityThread would use.
            post(() -> release(name, true));
            return true;
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            validateServiceIntent(intent);
            final ComponentName name = resolve(intent);
            if (name == null) {
                return false;
            }
            // The connection is recorded before the post. An unbind or rebind that comes before
            // the post runs changes this entry, and the check below then drops the bind.
            bound.put(connection, name);
            final Intent copy = new Intent(intent);
            post(() -> {
                // The bind is skipped if the connection has been unbound, or bound to another
                // service, since this was posted. Without BIND_AUTO_CREATE, a bind only attaches
                // to a service already running.
                if (!name.equals(bound.get(connection))
                        || (flags & Context.BIND_AUTO_CREATE) == 0 && !running.containsKey(name)) {
                    return;
                }
                final Running r = create(name, copy);
                // Binders are keyed by intent filter identity, not extras, so onBind runs once per
                // distinct intent and later binds reuse its binder.
                final Intent.FilterComparison key = new Intent.FilterComparison(copy);
                if (!r.binders.containsKey(key)) {
                    r.binders.put(key, r.service.onBind(copy));
                }
                final IBinder binder = r.binders.get(key);
                if (binder != null) {
                    connection.onServiceConnected(name, binder);
                } else {
                    connection.onNullBinding(name);
                }
            });
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            // Unbinding a connection that is not bound throws, as Android does.
            final ComponentName name = bound.remove(connection);
            if (name == null) {
                throw new IllegalArgumentException("Service not registered: " + connection);
            }
            // An unbind never clears the started flag, so a started service outlives its last
            // connection.
            post(() -> release(name, false));
        }
    }

    /** A created service: its binders per intent, whether it is started, its last start id, its worker's mark. */
    private static final class Running {
        final Service service;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        boolean started;
        int lastStartId;
        CountDownLatch worker;

        Running(Service service) {
            this.service = service;
        }

        /** True while an IntentService worker has not reached the last intent handed to it. */
        boolean working() {
            return worker != null && worker.getCount() > 0;
        }
    }

    /** The application of the running test; a new one means a new test, so the host starts afresh. */
    private static Application host() {
        // All state here is static and outlives a test. A different Application object marks a new
        // test, and the maps and media and AsyncTask setup are reset.
        final Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            running.clear();
            bound.clear();
            // Every data source reports 3000 ms of media and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            ShadowPausedAsyncTask.overrideExecutor(task -> {
                // The count rises before the task reaches the serial executor. busy() therefore
                // sees the task before a pool thread shows it as active.
                asyncTasks.incrementAndGet();
                AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        asyncTasks.decrementAndGet();
                    }
                });
            });
        }
        return current;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The manifest's service for an intent, or null when none is declared. */
    private static ComponentName resolve(Intent intent) {
        final ResolveInfo info = host().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static ComponentName start(Intent intent) {
        final ComponentName name = resolve(intent);
        if (name != null) {
            final Intent copy = new Intent(intent);
            post(() -> {
                final Running r = create(name, copy);
                r.started = true;
                // Start ids count up from 1 for each created service. reapStopped compares against
                // the last one.
                r.service.onStartCommand(copy, 0, ++r.lastStartId);
                if (r.service instanceof IntentService) {
                    // This is the IntentService worker's own looper. A countDown posted after
                    // onStartCommand's message fires only once the worker has handled every intent
                    // handed to it so far. Each start replaces the latch with a later one.
                    final Looper looper = ReflectionHelpers.getField(r.service, "mServiceLooper");
                    final CountDownLatch reached = new CountDownLatch(1);
                    new Handler(looper).post(reached::countDown);
                    r.worker = reached;
                }
            });
        }
        return name;
    }

    private static Running create(ComponentName name, Intent intent) {
        Running r = running.get(name);
        if (r == null) {
            // The service is attached through ServiceController before onCreate. It is put in
            // running first, so service() finds it during onCreate.
            final Service service = (Service) Shadow.newInstanceOf(name.getClassName());
            ServiceController.of(service, intent);
            r = new Running(service);
            running.put(name, r);
            service.onCreate();
        }
        return r;
    }

    /** Unbinds a service no connection holds any more, and destroys it when it is neither started nor bound. */
    private static void release(ComponentName name, boolean stop) {
        final Running r = running.get(name);
        if (r == null) {
            return;
        }
        if (stop) {
            r.started = false;
        }
        // While any connection still holds the service, a stop only clears started and the service
        // keeps running.
        if (bound.containsValue(name)) {
            return;
        }
        for (Intent.FilterComparison key : r.binders.keySet()) {
            r.service.onUnbind(key.getIntent());
        }
        r.binders.clear();
        if (!r.started) {
            running.remove(name);
            r.service.onDestroy();
        }
    }

    /** Applies each stopSelf: stops the service when it names the last start (or no start), as Android does. */
    private static void reapStopped() {
        // The entries are copied because release may remove one during the loop.
        for (Map.Entry<ComponentName, Running> e : new ArrayList<>(running.entrySet())) {
            final Running r = e.getValue();
            final ShadowService s = shadowOf(r.service);
            // A stopSelf is left alone while the IntentService worker still has intents, so a
            // stopSelf for an earlier intent cannot end the service.
            if (r.working() || !s.isStoppedBySelf()) {
                continue;
            }
            final int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
            // The shadow's stop record is cleared so the same stopSelf is not applied again on the
            // next pass.
            ReflectionHelpers.setField(s, "selfStopped", false);
            ReflectionHelpers.setField(s, "stopSelfId", 0);
            ReflectionHelpers.setField(s, "stopSelfResultId", 0);
            // An id of 0 or less means stopSelf() with no id. An older id is ignored: after starts
            // 1 and 2, stopSelf(1) keeps the service running.
            if (id <= 0 || id == r.lastStartId) {
                release(e.getKey(), true);
            }
        }
    }

    /** What still has work to do, or null when all is quiet. */
    private static String busy() {
        final StringBuilder busy = new StringBuilder();
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            busy.append(" main looper");
        }
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Pool tasks are counted three ways. Each way covers a moment the others miss: handed on,
        // running, or queued.
        if (asyncTasks.get() > 0 || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            busy.append(" AsyncTask");
        }
        running.values().stream().filter(Running::working)
                .forEach(r -> busy.append(' ').append(r.service.getClass().getSimpleName()));
        return busy.length() == 0 ? null : busy.toString();
    }
}
