package com.sellemex.musik90;

import android.content.Context;

/**
 * The stations named in R.array.stations. A station id is its index there.
 */
final class Stations {

    private Stations() {
    }

    static int defaultId(Context context) {
        // The first entry of R.array.stations is the default station.
        return 0;
    }

    /** The station's name, or "" for an unknown id. */
    static String nameOf(Context context, int id) {
        String[] names = context.getResources().getStringArray(R.array.stations);
        return id >= 0 && id < names.length ? names[id] : "";
    }
}
