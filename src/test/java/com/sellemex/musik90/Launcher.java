/*
 * Launches the app through Host, walks the decor view tree and prints the title, each list row's
 * visible texts with a "> " mark on rows showing an image, the current track and times. It then
 * draws the whole window into a bitmap, writes it as a PNG and stops the host. The NATIVE graphics
 * mode is what lets draw produce real pixels, and the qualifier fixes the screen at 360 by 640 dp
 * at xhdpi.
 */
package com.sellemex.musik90;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The start: launches the app under the host, prints what the screen shows and writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // launch checks that the launcher activity is Audio201110 and settles, so the services it
        // starts already exist before views are read.
        final Host host = Host.launch();
        final View root = host.activity.getWindow().getDecorView();

        final Toolbar toolbar = first(root, Toolbar.class);
        // Falls back to the activity title when the tree holds no Toolbar.
        System.out.println("title: " + (toolbar != null ? toolbar.getTitle() : host.activity.getTitle()));
        final View recycler = host.activity.findViewById(R.id.recycler);
        // Depth 1 skips the recycler itself, so the match is the first ViewGroup found below it,
        // depth first.
        final ViewGroup rows = recycler == null ? null : first(recycler, ViewGroup.class, 1);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            final View row = rows.getChildAt(i);
            final List<String> texts = new ArrayList<>();
            boolean marked = false;
            for (View v : all(row)) {
                if (v instanceof TextView && v.isShown()) {
                    texts.add(((TextView) v).getText().toString());
                }
                // isShown also needs every ancestor visible, so a row's hidden mark does not
                // count.
                marked |= v instanceof ImageView && v.isShown();
            }
            System.out.println("row " + i + ": " + (marked ? "> " : "  ") + String.join(" | ", texts));
        }
        System.out.println("track: " + text(root, R.id.track_title));
        System.out.println("time: " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));

        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; FileOutputStream throws
        // FileNotFoundException when target does not exist.
        final File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        host.stop();
    }

    private static String text(View root, int id) {
        final View v = root.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "(not shown)";
    }

    /** The view and all its descendants, depth first. */
    private static List<View> all(View view) {
        final List<View> views = new ArrayList<>();
        views.add(view);
        // The instanceof test in the loop condition makes a leaf add only itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        return first(root, type, 0);
    }

    /** The first view of a type at least {@code depth} levels below root. */
    private static <T extends View> T first(View root, Class<T> type, int depth) {
        // depth drops by one per level and only a view reached at depth 0 or less may match; with
        // depth 1 the root is skipped and its children are tried.
        if (depth <= 0 && type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            final T found = first(((ViewGroup) root).getChildAt(i), type, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
