/*
 * Opens the Track info dialog from a row's context menu and checks what each kind of track shows.
 * The live stream shows its status page from the server on port 8090, remote files and assets show
 * tags read through MediaMetadataRetriever, and an asset that can't be opened gives a toast.
 * Dialog 3 is the progress dialog shown while the info task runs, and dialog 2 is the info dialog
 * that text() reads. Two tests block AsyncTask.SERIAL_EXECUTOR with a semaphore so the task stays
 * queued while the test cancels it or recreates the screen. The last test feeds pages from a JDK
 * HttpServer to HtmlFetchTask and a StreamInfoListener to check the parse, the error codes and
 * lastBadHtml.
 */
package com.sellemex.musik90;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/** Track info from the context menu, and the status-page rules under it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Location of row 3, the live stream; lastBadHtml is set to it when its page can't be read.
     */
    private static final String STREAM = "http://localhost:8090/stream";
    /**
     * Location of row 2, which is also the key its tags are added under.
     */
    private static final String REMOTE = "http://localhost:8090/files/evening.wav";

    private standin.StandInServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new standin.StandInServer(8090, new File("src/main/assets"));
        server.start();
        host = Host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
        // Clears the tags and the descriptor transform added through DataSource so the next test
        // starts without them.
        DataSource.reset();
    }

    @Test
    public void streamShowsServerStatusPage() {
        trackInfo(3);
        // The stream's title is followed by a blank line and the song named on the status page.
        assertEquals("Live stream\n\nevening", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 64 kbps", text(R.id.shoutcast_text));
    }

    @Test
    public void streamServerDownShowsTitleAndIsNotAskedAgain() throws Exception {
        server.stop();
        trackInfo(3);
        assertEquals("Live stream", text(R.id.title_text));
        assertEquals("The stand-in server's live stream", text(R.id.description_text));
        // With the server down no status text is shown, and the stream's location goes into
        // lastBadHtml.
        assertNull(text(R.id.shoutcast_text));
        assertEquals(STREAM, host.activity.lastBadHtml);

        server = new standin.StandInServer(8090, new File("src/main/assets"));
        server.start();
        closeInfo();
        trackInfo(3);
        assertEquals("Live stream", text(R.id.title_text));
        // Because the location is in lastBadHtml, the page isn't fetched again even with the
        // server back, so the status stays hidden.
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsItsTags() {
        // Tags keyed by the URL with an empty header map.
        tag(DataSource.toDataSource(REMOTE, Collections.emptyMap()), "Dusk");
        trackInfo(2);
        assertTags("Dusk");
        assertEquals("The evening tone, downloaded from the stand-in server", text(R.id.description_text));
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // An asset's descriptor is new at each opening: key it by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = host.activity.getAssets().openFd("morning.wav")) {
            // Keys the tags by the asset's offset in the package, matching the transform set
            // above.
            tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Dawn");
        }
        trackInfo(0);
        assertTags("Dawn");
    }

    @Test
    public void assetThatCannotBeOpenedEndsWithToast() {
        // A folder name that leaves row 0's asset impossible to open.
        adapter().playlist.folder = "gone";
        trackInfo(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // After the failure, neither the progress dialog nor the info dialog remains.
        assertNull(shadowOf(host.activity).getDialogById(3));
        assertNull(shadowOf(host.activity).getDialogById(2));
    }

    @Test
    public void cancellingProgressDialogStopsTask() {
        // Hold the tasks' queue so the task can't finish before the user cancels.
        final Semaphore gate = new Semaphore(0);
        // The blocking task runs first on the serial queue, so the info task queued by select
        // waits behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(gate::acquireUninterruptibly);
        select(2);
        final BaseTask<?, ?, ?> task = host.activity.trackInfoTask;
        final Dialog progress = shadowOf(host.activity).getDialogById(3);
        assertTrue(progress.isShowing());
        // The progress dialog is cancelled while the task is still queued, then the main looper
        // runs the cancel handling.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the gate lets the queue drain, so the task finishes in a cancelled state.
        gate.release();
        Host.settle();
        assertTrue(task.isCancelled());
        // The activity drops its reference to the task and removes both dialogs.
        assertNull(host.activity.trackInfoTask);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(host.activity).getDialogById(3));
        assertNull(shadowOf(host.activity).getDialogById(2));
    }

    /** A screen recreated with an asset's progress dialog open fetches again while its playlist loads. */
    @Test
    public void recreatedScreenFetchesAgainWhileItsPlaylistLoads() {
        final Semaphore gate = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(gate::acquireUninterruptibly);
        // Row 0 is an asset, so its task is queued while the progress dialog is open.
        select(0);
        // Registered only now, so it shows dialog 3 on the recreated screen and not on the first
        // one.
        host.activity.getApplication().registerActivityLifecycleCallbacks(new DialogRestorer());
        host.controller.recreate();
        gate.release();
        Host.settle();
        // host.controller.get() is the new activity; its info dialog shows row 0's title.
        final Dialog info = shadowOf(host.controller.get()).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Morning", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void statusPageParseAndErrorCodes() throws Exception {
        // A one-element array so the handler lambda reads the page the test sets before each
        // fetch; null gives a 404.
        final String[] page = new String[1];
        final HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/7.html", exchange -> {
            final byte[] body = page[0] == null ? new byte[0] : page[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is the case for the empty
            // 404 reply.
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            final String base = "http://localhost:" + http.getAddress().getPort();
            // Fields in order: listeners 5, status 1 (online), peak 9, maximum 32, unique 4,
            // bitrate 128, then the song, which may contain commas and is HTML-decoded to "A, B &
            // C".
            page[0] = "<html><head><title>x</title></head><body> 5,1,9,32,4,128,A, B &amp; C </body></html>";
            // Each fetch uses its own path, so lastBadHtml shows which location failed.
            assertEquals(Collections.emptyList(), fetch(base + "/ok"));
            assertEquals("Live stream\n\nA, B & C", text(R.id.title_text));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                    + "Maximum listeners: 32\nBitrate: 128 kbps", text(R.id.shoutcast_text));
            assertNull(host.activity.lastBadHtml);

            // Status 0 shows as offline, and the empty song leaves the title on its own.
            page[0] = "<html><body>7,0,7,8,7,96,</body></html>";
            assertEquals(Collections.emptyList(), fetch(base + "/offline"));
            assertEquals("Live stream", text(R.id.title_text));
            assertTrue(text(R.id.shoutcast_text).startsWith("Stream is offline\nListeners: 7 (7 unique)"));

            // A page without the number list and one with a non-numeric bitrate both give code -3;
            // their paths are /33 and /16, the lengths of the two strings.
            for (String notStatus : new String[] {"<html><body>Welcome</body></html>", "1,1,1,1,1,x,Song"}) {
                page[0] = notStatus;
                assertEquals(Collections.singletonList(-3), fetch(base + "/" + notStatus.length()));
                assertEquals(base + "/" + notStatus.length(), host.activity.lastBadHtml);
                assertEquals("Live stream", text(R.id.title_text));
                assertNull(text(R.id.shoutcast_text));
            }

            // With no page the server answers 404, which is reported as code -1.
            page[0] = null;
            assertEquals(Collections.singletonList(-1), fetch(base + "/missing"));
            assertEquals(base + "/missing", host.activity.lastBadHtml);
            assertNull(text(R.id.shoutcast_text));
        } finally {
            http.stop(0);
        }
    }

    /** Runs the stream task on a location as the app does for the stream track; the error codes it gave. */
    private List<Integer> fetch(String location) {
        closeInfo();
        final List<Integer> codes = new ArrayList<>();
        // The app's own listener for row 3, so the results fill the shown info dialog.
        final HtmlFetchTask.Listener app = new StreamInfoListener(host.activity, adapter().playlist.getItem(3));
        // Wraps the app's listener to record each error code before passing it on.
        new HtmlFetchTask(new HtmlFetchTask.Listener() {
            public void onMetadata(StreamMetadata metadata) {
                app.onMetadata(metadata);
            }

            public void onError(String url, int code) {
                codes.add(code);
                app.onError(url, code);
            }
        }).execute(location);
        Host.settle();
        return codes;
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) host.activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** Picks the row's own context-menu item "Track info" (group 6). */
    private void select(int row) {
        final ViewGroup rows = (ViewGroup) ((ViewGroup) host.activity.findViewById(R.id.recycler)).getChildAt(0);
        final ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
        rows.getChildAt(row).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item whose group id is 6.
            info = menu.getItem(i).getGroupId() == 6 ? menu.getItem(i) : info;
        }
        assertEquals("Track info", String.valueOf(info.getTitle()));
        assertTrue(host.activity.onContextItemSelected(info));
    }

    /**
     * Shows the progress dialog of a started screen, as Android's onRestoreInstanceState does for a managed dialog
     * that was showing (Robolectric's showDialog doesn't keep it for that).
     */
    private static final class DialogRestorer implements Application.ActivityLifecycleCallbacks {
        /**
         * Runs after the recreated activity's onStart, the point where a restored managed dialog
         * would be shown.
         */
        public void onActivityPostStarted(Activity activity) {
            activity.showDialog(3);
        }

        public void onActivityCreated(Activity activity, Bundle state) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        public void onActivityDestroyed(Activity activity) {}
    }

    /** Robolectric's showDialog prepares a dialog only when it makes it: drop the shown one. */
    private void closeInfo() {
        host.activity.removeDialog(2);
    }

    private void trackInfo(int row) {
        select(row);
        Host.settle();
    }

    private static void tag(DataSource source, String title) {
        // The same artist, album and year go with every title, and assertTags checks them.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2011");
    }

    private void assertTags(String title) {
        assertEquals(title, text(R.id.title_text));
        assertEquals("Tone Maker", text(R.id.artist_text));
        assertEquals("Tones", text(R.id.album_text));
        assertEquals("2011", text(R.id.year_text));
        // A tagged track shows no status text.
        assertNull(text(R.id.shoutcast_text));
    }

    /** The text of a view of the shown info dialog, or null when the view is hidden. */
    private String text(int id) {
        final Dialog dialog = shadowOf(host.activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        final View view = dialog.findViewById(id);
        // A view that is GONE or INVISIBLE reads as null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
