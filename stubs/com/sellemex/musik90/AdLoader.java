// Stand-in for the ad network's loader: no ads are shown, so the ad area stays empty.
package com.sellemex.musik90;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
