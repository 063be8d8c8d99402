/*
 * Tests the player end to end: each screen test launches through Host, acts by click, menu item or
 * touch followed by a settle, then reads views and the running AudioService. Settling after every
 * action lets the posted service starts, binds and local broadcasts run before any assertion. Time
 * is fake and moved by Host.advance in 100 ms steps, and every track lasts TRACK_MS, 3000 ms.
 * restart stops and relaunches to check that modes outlive both the activity and the service. The
 * last two tests use Playlist and TimeFormatter directly, without a host.
 */
package com.sellemex.musik90;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sellemex.musik90.AudioService.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through the screen and AudioService, then the order, repeat and state rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Replaced by restart, so the helpers always read the current activity.
     */
    private Host host;

    @Test
    public void tapRowPlaysIt() {
        host = Host.launch();
        tapRow(1);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_mark).getVisibility());
        // 3000 ms of media formats as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        Host.advance(1500);
        // 1500 ms shows as "0:01" because the format drops part seconds, as timeFormats checks for
        // 999.
        assertEquals("0:01", text(R.id.time_current));
        // At least rather than equal, since progress moves only on the screen's own ticks.
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 1000);
        host.stop();
    }

    @Test
    public void controlsPauseResumeStopPreviousNext() {
        host = Host.launch();
        tapRow(0);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        Host.advance(500);
        // While paused the current time blinks: hidden after 500 ms, shown again after 1000 ms.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        Host.advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        host.controller.pause().stop(); // a left screen doesn't blink, until it is back
        Host.advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        host.controller.restart().resume();
        // Runs what restart and resume posted before any time passes.
        Host.settle();
        Host.advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        Host.advance(1000);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Morning", text(R.id.track_title));
        // prev from index 0 wraps to the last track.
        click(R.id.prev);
        assertEquals(audio().getPlaylist().size() - 1, audio().getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, audio().getState());

        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        tapRow(0);
        // The options menu stop must act like the stop button.
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio().getState());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        host.stop();
    }

    @Test
    public void seekBarSeeksAndTimeFollows() {
        host = Host.launch();
        tapRow(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(Host.TRACK_MS, bar.getMax());
        // The middle of the track area between the paddings, so progress should be near half of
        // 3000, hence the 1300 to 1700 range below.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Host.settle();
        int seek = bar.getProgress();
        assertTrue("seek " + seek, seek > 1300 && seek < 1700);
        // The service position must follow the bar to within 50 ms.
        assertTrue(Math.abs(audio().getPosition() - seek) < 50);
        assertEquals("0:01", text(R.id.time_current));
        Host.advance(1000);
        // 900 rather than 1000 leaves room for how often position is updated; with a seek of 1500
        // the time becomes 2500 ms, shown as "0:02".
        assertTrue(audio().getPosition() >= seek + 900);
        assertTrue(bar.getProgress() > seek);
        assertEquals("0:02", text(R.id.time_current));
        host.stop();
    }

    @Test
    public void shuffleFromButtonAndMenuFollowedAndKept() {
        host = Host.launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Mode.SHUFFLE, audio().getShuffleMode());
        tapRow(0);
        List<Integer> order = audio().getPlaylist().shuffleOrder;
        // The expected next is the entry after track 0 in the shuffle order, wrapping; for order
        // [2, 0, 1], indexOf(0) is 1 and next is order[2], which is 1.
        int next = order.get((order.indexOf(0) + 1) % order.size());
        click(R.id.next);
        assertEquals(next, audio().getPlaylist().getCurrentIndex());
        assertEquals(audio().getPlaylist().getItem(next).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, audio().getPlaylist().getCurrentIndex());

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.Mode.SEQUENTIAL, audio().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        // A new activity and service must still find shuffle on.
        restart();
        assertEquals(Playlist.Mode.SHUFFLE, audio().getShuffleMode());
        // menuItem prepares the menu first, so the check mark reflects the current mode.
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        restart();
        assertEquals(Playlist.Mode.SEQUENTIAL, audio().getShuffleMode());
        host.stop();
    }

    @Test
    public void repeatCyclesKeptAndObeyed() {
        host = Host.launch();
        // Each tap moves repeat one step: OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Repeat.ONE_TRACK, audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.Repeat.ALL_TRACKS, audio().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Repeat.OFF, audio().getRepeatMode());
        menu(R.id.repeat_mode_single);
        restart();
        assertEquals(Playlist.Repeat.ONE_TRACK, audio().getRepeatMode());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        tapRow(1);
        // 3500 ms runs past the track's end; ONE_TRACK replays the same row, so position starts
        // again below 1000.
        Host.advance(Host.TRACK_MS + 500);
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, audio().getState());
        assertTrue(audio().getPosition() < 1000);
        host.stop();
    }

    /** OFF goes on after a track and stops after the last; ALL_TRACKS wraps to the first. */
    @Test
    public void repeatAtTrackEnd() {
        host = Host.launch();
        int last = audio().getPlaylist().size() - 1;
        tapRow(0);
        Host.advance(Host.TRACK_MS + 500);
        // With repeat OFF the end of row 0 moves on to row 1.
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertEquals("Evening", text(R.id.track_title));
        tapRow(last);
        Host.advance(Host.TRACK_MS + 500);
        // The end of the last track with repeat OFF stops instead of wrapping.
        assertEquals(PlaybackState.Stopped, audio().getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        menu(R.id.repeat_mode_all);
        tapRow(last);
        Host.advance(Host.TRACK_MS + 500);
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, audio().getState());
        assertEquals("Morning", text(R.id.track_title));
        host.stop();
    }

    /** Every state change is broadcast; a track that cannot be opened gives ERROR and Stopped. */
    @Test
    public void serviceStatesAndOpenError() {
        host = Host.launch();
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.sellemex.musik90.broadcast.STATE_CHANGED");
        filter.addAction("com.sellemex.musik90.broadcast.ERROR");
        // IntentFilter matching fails when an intent carries a category the filter lacks, so
        // intents sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.sellemex.musik90.extra.STATE");
                // ERROR intents carry a message instead of a state, so both kinds land in one list
                // in arrival order.
                seen.add(state != null ? state
                        : intent.getStringExtra("com.sellemex.musik90.extra.ERROR_MESSAGE"));
            }
        };
        LocalBroadcastManager.getInstance(host.activity).registerReceiver(receiver, filter);
        tapRow(0);
        click(R.id.pause);
        click(R.id.play);
        click(R.id.stop);
        // Preparing comes before the first Playing; pause, play and stop add one state each.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), seen);

        seen.clear();
        String remote = audio().getPlaylist().getLocation(2);
        // Makes the shadow player throw when this source is set, so opening track 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("unreachable"));
        tapRow(2);
        String message = "Unable to play Evening (remote)";
        // Stopped is broadcast before the error message, and the message then takes the title's
        // place.
        assertEquals(Arrays.asList("Stopped", message), seen);
        assertEquals(PlaybackState.Stopped, audio().getState());
        assertEquals(message, text(R.id.track_title));
        LocalBroadcastManager.getInstance(host.activity).unregisterReceiver(receiver);
        host.stop();
    }

    /** Playing order: next from none, wrap at both ends, the shuffle order followed both ways. */
    @Test
    public void playlistOrder() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.items = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.location = name + ".wav";
            item.title = name;
            item.type = AudioItem.Type.ASSET;
            builder.items.add(item.build());
        }
        // A new playlist starts at -1, meaning no current track.
        Playlist p = builder.build();
        assertEquals(-1, p.getCurrentIndex());
        // next from -1 gives 0, previous from 0 wraps to 2, and next from 2 wraps to 0.
        assertTrue(p.next(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.Advance.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.mode = Playlist.Mode.SHUFFLE;
        // A fixed order replaces the random one so the walk is known.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(-1);
        List<Integer> walked = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            p.next(Playlist.Advance.MANUAL);
            walked.add(p.getCurrentIndex());
        }
        // From -1 the walk follows the order 2, 0, 1, then wraps back to 2.
        assertEquals(Arrays.asList(2, 0, 1, 2), walked);
        // From 2, the first entry of the order, previous wraps to the last entry, 1.
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(1);
        // Track 1 ends the shuffle order: an AUTOMATIC advance returns false and leaves the index,
        // where MANUAL wrapped above.
        assertTrue(!p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void timeFormats() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Negative and under-a-second values both show as "0:00".
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:09", TimeFormatter.format(9000));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // Minutes are not capped at 59: 3661000 ms is 61 minutes and 1 second.
        assertEquals("61:01", TimeFormatter.format(3661000));
    }

    private AudioService audio() {
        return Host.service(AudioService.class);
    }

    private View view(int id) {
        return host.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index) {
        // Rows are the children of the recycler's first child.
        return ((ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    private void tapRow(int index) {
        // performClick returns true only when a click listener ran, so an unwired row fails here.
        assertTrue(row(index).performClick());
        Host.settle();
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        Host.settle();
    }

    private void menu(int id) {
        shadowOf(host.activity).clickMenuItem(id);
        Host.settle();
    }

    private android.view.MenuItem menuItem(int id) {
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        // Called directly so check marks are set before the item is read.
        host.activity.onPrepareOptionsMenu(toolbar.getMenu());
        return toolbar.getMenu().findItem(id);
    }

    private void restart() {
        // Host keeps services in static state for the whole test, so stop must destroy them for
        // the next launch to create a fresh AudioService.
        host.stop();
        host = Host.launch();
    }
}
