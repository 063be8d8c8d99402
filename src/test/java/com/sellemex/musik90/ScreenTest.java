/*
 * Launches the Audio201110 screen for each test and checks it through its views, the activity's
 * menu handlers, and the ACTION_SEND intents it starts. Rows are read from the recycler's first
 * child and the playlist from its PlaylistAdapter, the same object the share text is built from,
 * so editing an item's fields changes what the next share sends. Playback is driven by row clicks,
 * the pause button and the stop menu item, each followed by Host.settle before the checks.
 */
package com.sellemex.musik90;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen: rows, controls, sharing, the context menu and the options menu's toast. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private Audio201110 activity;

    @Before
    public void setUp() {
        host = Host.launch();
        activity = host.activity;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Toolbar with title and menu, one row per item, readable controls, no track, zero times. */
    @Test
    public void opensScreen() {
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Musik 90", toolbar.getTitle().toString());
        // All six toolbar actions must be present in the menu.
        for (int id : new int[] {R.id.refresh, R.id.share, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop,
                R.id.goto_current_track}) {
            assertNotNull(toolbar.getMenu().findItem(id));
        }
        final String[] titles = {"Morning", "Evening", "Evening (remote)", "Live stream"};
        // One row per playlist item; only the first four titles are checked.
        assertEquals(playlist().size(), rows().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
        }
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.track_title}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Nothing is playing yet, so the pause control is hidden while the play control shows.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        final View controls = activity.findViewById(R.id.music_controls);
        assertEquals(activity.getColor(R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
        final int ink = ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor();
        // Masks off the alpha byte to check that the text is white; the next line requires an
        // opacity above 0xC0 of 255.
        assertEquals(0xFFFFFF, ink & 0xFFFFFF);
        assertTrue(Color.alpha(ink) > 0xC0);
        assertEquals("No track", text(controls, R.id.track_title));
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals("0:00", text(controls, R.id.time_total));
    }

    /** Share names the station when nothing plays, then the playing track; a row's Share sends that row. */
    @Test
    public void sharesWhatIsPlayingAndOneTrack() {
        // With nothing played yet, the share text names the station.
        assertEquals("Listening to Musik 90 Stream", shareFromMenu());
        // Clicking row 0 starts Morning, so the menu's share now sends that track.
        row(0).performClick();
        Host.settle();
        assertEquals("Listening to Morning morning.wav", shareFromMenu());

        // A long click opens the row's two-item context menu, titled with the row's track.
        assertTrue(row(2).performLongClick());
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Evening (remote)", shadowOf(menu).getTitle().toString());
        final ListAdapter items = menu.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Track info", items.getItem(0).toString());
        assertEquals("Share", items.getItem(1).toString());
        shadowOf(menu).clickOnItem(1);
        // A remote track's location is its full URL on port 8090.
        assertEquals("Listening to Evening (remote) http://localhost:8090/files/evening.wav", sent());
    }

    /** "Go to current track" answers with its toast. */
    @Test
    public void gotoCurrentTrackToasts() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** buildNowPlayingText: the parts in brackets as the item has them, location last, location alone. */
    @Test
    public void nowPlayingTextForms() {
        // This is the same object the adapter shows, so field edits appear in the next share.
        final AudioItem item = playlist().getItem(0);
        assertEquals("Listening to Morning morning.wav", shareTrack(0));
        // Each form is artist, album, year, expected text; null or empty parts are left out of the
        // brackets and the rest are joined with ", ".
        String[][] forms = {
            {"A", "B", "1999", "Morning (A, B, 1999) morning.wav"},
            {"A", null, "1999", "Morning (A, 1999) morning.wav"},
            {"A", "B", "", "Morning (A, B) morning.wav"},
            {null, "B", "1999", "Morning (B, 1999) morning.wav"},
            {"", null, "1999", "Morning (1999) morning.wav"},
        };
        for (String[] f : forms) {
            item.artist = f[0];
            item.album = f[1];
            item.year = f[2];
            assertEquals("Listening to " + f[3], shareTrack(0));
        }
        // An empty location drops the trailing part, while the year from the last form stays:
        // "Morning (1999)".
        item.location = "";
        assertEquals("Listening to Morning (1999)", shareTrack(0));
        item.location = "morning.wav";
        // With an empty title only the location is sent, without the bracket part.
        item.title = "";
        assertEquals("Listening to morning.wav", shareTrack(0));
        item.location = null;
        // An empty title and a null location leave only the prefix.
        assertEquals("Listening to ", shareTrack(0));

        // Stopped with a current row: the options menu builds the text from that row's item.
        final AudioItem evening = playlist().getItem(1);
        evening.artist = "C";
        row(1).performClick();
        Host.settle();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        Host.settle();
        assertEquals("Listening to Evening (C) evening.wav", shareFromMenu());
    }

    /** The current row's mark: play while Playing, pause while Paused, none once stopped. */
    @Test
    public void rowMarksFollowState() {
        row(1).performClick();
        Host.settle();
        // Row 1 gets the playing mark and row 0 has no mark.
        assertMark(1, R.drawable.ic_row_playing);
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_mark).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        Host.settle();
        assertMark(1, R.drawable.ic_row_paused);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        Host.settle();
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_mark).getVisibility());
    }

    private void assertMark(int row, int drawable) {
        final ImageView mark = row(row).findViewById(R.id.row_mark);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // getDrawable returns a new instance on each call, so the two images are compared by their
        // constant state.
        assertEquals(activity.getDrawable(drawable).getConstantState(), mark.getDrawable().getConstantState());
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).playlist;
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private View row(int i) {
        return rows().getChildAt(i);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String shareFromMenu() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        return sent();
    }

    /** Picks Share (group 4) in the context menu of a row, as the menu hands it. */
    private String shareTrack(int position) {
        // The item's id carries the row position.
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(4);
        assertTrue(activity.onContextItemSelected(item));
        return sent();
    }

    private String sent() {
        // Each call consumes the next started activity, so it must follow exactly one share.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
