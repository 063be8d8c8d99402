// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts, delivered on
// the main thread to every registered receiver whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // One per application, as in the library.
        if (instance == null || instance.appContext != app) {
            // Unlike the library, which builds its single instance only on the first call, this
            // stub replaces it whenever a different application context is passed, and the old
            // instance's registered receivers no longer get broadcasts sent through getInstance.
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.dead = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver whose filter matches it. Returns true when at least one
     * matched. A receiver unregistered before delivery does not get it.
     */
    public boolean sendBroadcast(Intent intent) {
        final List<Registration> matches = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(appContext.getContentResolver(), intent, false,
                        "LocalBroadcastManager") >= 0) {
                    matches.add(registration);
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                for (Registration registration : matches) {
                    if (!registration.dead) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
