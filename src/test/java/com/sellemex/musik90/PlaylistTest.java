/*
 * Launches the Audio201110 screen against a local server on port 8090 and checks how the playlist
 * is loaded from its JSON file, expanded, saved and refreshed. It reads the results from two
 * places: the manager's local broadcasts, and the service intents it sees started. A receiver
 * turns each broadcast into a short string in events, and started() drains the started intents
 * into action names, so most tests clear events, act, and then compare both lists. Other tests
 * drive the manager directly through send(), build a playlist with Playlist.PlaylistExpander
 * against a JDK HttpServer, or rewrite a saved file's savedAt to make it older.
 */
package com.sellemex.musik90;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Refresh, and the playlist kept between runs; the store, the manager's status paths, the M3U expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Requests use PREFIX + "action." + name and replies use PREFIX + "broadcast." + name; the
     * substring offsets 7 and 10 below are the lengths of those middle parts.
     */
    private static final String PREFIX = Audio201110_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this string followed by STATUS, FILENAME or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.sellemex.musik90.PlaylistManager.extra.";
    /**
     * File in the app's files directory that holds the screen's saved playlist; age() and the
     * existence check read it there.
     */
    private static final String FILE = "Audio201110_playlist.json";
    /**
     * One day in milliseconds, which is the max age the screen sends with each LOAD, seen as "LOAD
     * 86400000".
     */
    private static final long DAY = 86400000L;
    /**
     * The four rows left when the remote list can't be expanded; a successful expansion adds
     * "evening" and "morning" after them.
     */
    private static final List<String> ALL = asList("Morning", "Evening", "Evening (remote)", "Live stream");

    private final List<String> events = new ArrayList<>();
    private Application app;
    private standin.StandInServer server;
    private Host host;
    /**
     * Only refreshExpandsAgainWithSpinner sets this; while it is null, expand events carry no
     * spinner state.
     */
    private Toolbar toolbar;

    /** Each manager broadcast: name, the status it carries (FRESH for a load), the watched spinner for an expand. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips PREFIX and the 10 characters of "broadcast.", so PREFIX +
            // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            String name = intent.getAction().substring(PREFIX.length() + 10);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            if (name.equals("PLAYLIST_LOADED")) {
                // For a load, the broadcast's own extra is replaced by the manager's status at the
                // moment the broadcast is received.
                status = Audio201110_PlaylistManager.getStatus(app).name();
            } else if (name.equals("PLAYLIST_EXPANDED") && toolbar != null) {
                // Records whether the toolbar's action view is still expanded when the expand
                // result arrives.
                status = toolbar.hasExpandedActionView() ? "spinning" : "still";
            }
            // With no status the event is the bare name, as in "PLAYLIST_SAVED".
            events.add(status == null ? name : name + " " + status);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded in events.
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An intent matches only if the filter holds every category the intent carries, so
        // broadcasts that carry DEFAULT still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // A new server on port 8090, serving src/main/assets, for each test; tests that need the
        // remote fetch to fail stop it first.
        server = new standin.StandInServer(8090, new File("src/main/assets"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void refreshExpandsAgainWithSpinner() {
        // The launch expands the remote list while the server is running, which gives the 4 rows
        // of ALL plus 2 more.
        host = Host.launch();
        assertEquals(6, rows().size());
        // With the server down, the refresh can't fetch the remote list and ends with only the 4
        // rows of ALL.
        server.stop();
        events.clear();
        toolbar = host.activity.findViewById(R.id.toolbar);
        shadowOf(host.activity).clickMenuItem(R.id.refresh);
        // The spinner is already showing before Host.settle runs the refresh's work.
        assertTrue(toolbar.hasExpandedActionView());
        Host.settle();
        // The expand event reads "spinning" because the action view only collapses after this
        // broadcast is handled.
        assertEquals(asList("PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), events);
        assertFalse(toolbar.hasExpandedActionView());
        assertEquals(ALL, rows());
        host.stop();
    }

    @Test
    public void playlistKeptBetweenRuns() throws Exception {
        List<String> expanded = new ArrayList<>(ALL);
        expanded.addAll(asList("evening", "morning"));
        host = Host.launch();
        // No file exists yet, so the load fails with NOT_FOUND and an EXPAND follows; the 6 rows
        // show that both remote tracks were fetched.
        assertEquals(asList("LOAD 86400000", "EXPAND"), started());
        assertEquals(expanded, rows());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        host.stop();
        // Stopping the screen starts a SAVE, which produces the second PLAYLIST_SAVED below; the
        // first one follows the expand.
        assertEquals(asList("SAVE"), started());
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED"),
                events);

        events.clear();
        host = Host.launch();
        // The second run finds the file fresh, so no EXPAND is started and the two fetched rows
        // are still there.
        assertEquals(asList("LOAD 86400000", "SAVE"), started());
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), events);
        assertEquals(expanded, rows());
        host.stop();

        // Moving savedAt two days back, against the one-day max age, makes the next load STALE.
        age(FILE, 2 * DAY);
        server.stop();
        events.clear();
        // Drains the SAVE started by the previous stop, so the next check sees only this launch's
        // intents.
        started();
        host = Host.launch();
        assertEquals(asList("LOAD 86400000", "EXPAND"), started());
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        // The stale load falls back to an expand, and with the server down only the four rows of
        // ALL remain.
        assertEquals(ALL, rows());
        host.stop();
    }

    @Test
    public void cancelStopsRunningExpand() throws Exception {
        host = Host.launch();
        server.stop();
        events.clear();
        // Takes port 8090 after the server stops, so the expand's fetch connects here and waits
        // for a reply.
        try (ServerSocket list = new ServerSocket()) {
            // Lets the bind succeed even if the system still holds the port the server just
            // closed.
            list.setReuseAddress(true);
            list.bind(new InetSocketAddress(8090));
            // Makes accept() throw after 10 s instead of hanging when no fetch arrives.
            list.setSoTimeout(10000);
            shadowOf(host.activity).clickMenuItem(R.id.refresh);
            // Runs the refresh click's main-thread work so the expand starts and its fetch
            // connects.
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket fetch = list.accept()) {
                // The connection is held open without a reply, so the manager is still in the
                // middle of its expand.
                assertEquals(PlaylistStatus.EXPANDING, Audio201110_PlaylistManager.getStatus(app));
                app.startService(intent("CANCEL"));
                shadowOf(Looper.getMainLooper()).idle();
                BufferedReader in = new BufferedReader(new InputStreamReader(fetch.getInputStream(), UTF_8));
                // Reads the request headers up to the empty line that ends them before answering.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                }
                // A valid one-entry M3U that only arrives after CANCEL; the asserts below expect
                // it to be discarded.
                fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\r\none.wav\r\n".getBytes(UTF_8));
            }
            Host.settle();
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio201110_PlaylistManager.getStatus(app));
        // Cancelling produces only an ERROR broadcast, with no expand or save, and the 6 rows from
        // the launch stay.
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), events);
        assertEquals(6, rows().size());
        host.stop();
    }

    @Test
    public void storeRoundTripAndAge() throws Exception {
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = "test/list";
        b.ownerClassName = "Owner";
        b.expandType = Playlist.ExpandType.AUTOMATIC;
        b.defaultShuffle = Playlist.Mode.SHUFFLE;
        b.defaultRepeat = Playlist.Repeat.ONE_TRACK;
        b.timestamp = 1234L;
        // The first title holds a quote, a comma, a non-ASCII letter and a newline, and the second
        // title is null, so the round trip covers escaping and empty fields.
        b.items = new ArrayList<>(asList(item("Sq \"x\", \u00e9\n", "a.wav", AudioItem.Type.ASSET),
                item(null, "http://h/s", AudioItem.Type.STREAM), item("R", "http://h/r.mp3", AudioItem.Type.REMOTE)));
        AudioItem r = b.items.get(2);
        r.artist = "Ar";
        r.album = "Al";
        r.year = "1990";
        Playlist p = b.build();
        p.title = "T";
        p.genre = "G";
        p.folder = "F";
        p.position = 2;
        p.shuffleOrder = asList(2, 0, 1);
        Audio201110_PlaylistManager.setCurrentPlaylist(p);
        send("SAVE", "t.json", 0);
        // Clearing the current playlist first makes the compared playlist come from the file
        // rather than from memory.
        Audio201110_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", "t.json", DAY);
        // Compares every stored field by equals, including the items and the shuffle order.
        assertEquals(fields(p), fields(Audio201110_PlaylistManager.getCurrentPlaylist()));

        // A negative age moves savedAt one day ahead of now.
        age("t.json", -DAY);
        send("LOAD", "t.json", DAY);
        send("LOAD", "t.json", 0);
        // The future-dated file counts as STALE under a one-day limit but loads as FRESH with max
        // age 0, as these events record.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED FRESH", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED FRESH"), events);
    }

    @Test
    public void corruptFileAndNothingToSave() throws Exception {
        File bad = new File(app.getFilesDir(), "bad.json");
        Files.write(bad.toPath(), "{\"items\": [".getBytes(UTF_8));
        send("LOAD", "bad.json", DAY);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio201110_PlaylistManager.getStatus(app));
        // With no current playlist there is nothing to save, so the SAVE below must fail.
        Audio201110_PlaylistManager.setCurrentPlaylist(null);
        send("SAVE", "bad.json", 0);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio201110_PlaylistManager.getStatus(app));
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_SAVING"), events);
        // The failed save left the unreadable file unchanged.
        assertEquals("{\"items\": [", new String(Files.readAllBytes(bad.toPath()), UTF_8));
    }

    @Test
    public void m3uExpansion() throws Exception {
        // Port 0 lets the system pick a free port; base reads it back below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/list.m3u", exchange -> {
            // The body has an M3U header, an EXTINF title that itself contains a comma, a relative
            // entry, a blank line, a comment line, and an absolute URL without EXTINF.
            byte[] body = ("#EXTM3U\r\n#EXTINF:-1,Song, One\r\ndir/one.mp3\r\n\r\n# note\r\n"
                    + "http://localhost/two.mp3\r\n").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        Playlist p;
        try {
            // The inputs are one asset, the served list, a path with no context (404), an
            // unreachable port 1, and a remote file; titles, descriptions and types follow the
            // same order.
            String[] files = {"a.wav", base + "/list.m3u", base + "/missing.m3u", "http://127.0.0.1:1/gone.m3u",
                "http://localhost/b.mp3"};
            p = new Playlist.PlaylistExpander("id", "Title").setTracks(files, new String[] {"A", "L", "M", "G", "B"},
                    new String[] {"a", "l", "m", "g", "b"}, "ASSET M3U M3U M3U REMOTE".split(" ")).build();
        } finally {
            http.stop(0);
        }
        List<String> got = new ArrayList<>();
        for (AudioItem i : p.items) {
            got.add(i.title + " " + i.location + " " + i.description + " " + i.type);
        }
        // The served list becomes its two entries, each with the list's description "l" and type
        // REMOTE. The EXTINF title is the text after its first comma, dir/one.mp3 resolves against
        // the list's URL, and the entry without EXTINF takes its file name as title. The 404 and
        // unreachable lists add nothing, so 5 inputs give 4 items.
        assertEquals(asList("A a.wav a ASSET", "Song, One " + base + "/dir/one.mp3 l REMOTE",
                "two.mp3 http://localhost/two.mp3 l REMOTE", "B http://localhost/b.mp3 b REMOTE"), got);
    }

    private static AudioItem item(String title, String location, AudioItem.Type type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.title = title;
        b.location = location;
        // The description is derived from the location, so "a.wav" gets "da.wav".
        b.description = "d" + location;
        b.type = type;
        return b.build();
    }

    private static List<Object> fields(Playlist p) {
        // Field values in a fixed order, so assertEquals compares two playlists field by field.
        return asList(p.name, p.id, p.title, p.artist, p.genre, p.folder, p.expandType, p.mode, p.repeatMode,
                p.position, p.timestamp, p.items, p.shuffleOrder);
    }

    private Intent intent(String action) {
        // The explicit component makes startService reach the manager.
        return new Intent(PREFIX + "action." + action, null, app, Audio201110_PlaylistManager.class);
    }

    /** Hands the manager an intent as another component would, and lets it finish. */
    private void send(String action, String file, long maxAgeMillis) {
        // The max age is sent even with a SAVE.
        app.startService(intent(action).putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        Host.settle();
    }

    /** Moves the saved time in a playlist file back by {@code ms}. */
    private void age(String name, long ms) throws Exception {
        File file = new File(app.getFilesDir(), name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Negative values of ms move savedAt into the future.
        json.put("savedAt", json.getLong("savedAt") - ms);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }

    /** The manager intents started since the last call: action, and the max age for a load. */
    private List<String> started() {
        List<String> actions = new ArrayList<>();
        // Pops started intents until none are left, so a later call only sees intents started
        // after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getAction() != null && i.getAction().startsWith(PREFIX)) {
                String age = EXTRA + "MAX_AGE_MILLISECS";
                // Strips PREFIX and the 7 characters of "action."; a LOAD carrying its max age
                // becomes "LOAD 86400000".
                actions.add(i.getAction().substring(PREFIX.length() + 7)
                        + (i.hasExtra(age) ? " " + i.getLongExtra(age, 0) : ""));
            }
        }
        return actions;
    }

    /** The titles the list shows, top to bottom. */
    private List<String> rows() {
        // The recycler's first child holds the row views, so only rows laid out as its children
        // are counted.
        ViewGroup list = (ViewGroup) ((ViewGroup) host.activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
