// Stand-in for the support library's ContextCompat: hands on to the framework (API 26+).
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // This never falls back to startService below API 26, as the library does.
        context.startForegroundService(intent);
    }
}
