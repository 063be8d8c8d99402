package com.sellemex.musik90;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the layout, makes its toolbar the action bar and hands the
 * toolbar's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Main-thread handler, so the posted onDelayedAdLoad runs after onCreate and its callers have
     * returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toolbar toolbar;

    /** Tells whether a parent activity of this screen is part of the app. */
    public static class ParentHelper {

        /** True when a class named in the activity's parent list exists. Every theme shares it. */
        public boolean isReachable(Activity activity, String theme) {
            // Only this app's screens carry a parent list. Any other activity is never reachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Passing false loads the class without running its static initializers. Only
                    // whether it exists matters.
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next one.
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Receives the toolbar's background colour and the colour drawn on it. */
    protected abstract void onToolbarSwatchReady(int bgColor, int primaryColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById, or the toolbar is never found.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                // The up arrow is shown only when some parent class exists in the app.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        handler.post(new Runnable() {
            public void run() {
                // A screen destroyed before the posted call runs skips its ad load.
                if (!isDestroyed()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The swatch is handed on here rather than in onCreate, so the subclass has finished building
     * its views (the music controls are inflated from a stub after super.onCreate).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only when onCreate found a toolbar.
        if (toolbar != null) {
            // The second colour is taken from the toolbar's own context, so it follows any theme
            // set on the toolbar rather than the activity's.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.paletteColor(toolbar.getContext()));
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Finishes the subclass's options menu. The flag is not used by this app's screens. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The inflater and the flag are ignored; only the menu reaches the platform.
        return super.onCreateOptionsMenu(menu);
    }

    /** Runs once after start-up. No ads in the base; subclasses load theirs. */
    public void onDelayedAdLoad() {
    }
}
