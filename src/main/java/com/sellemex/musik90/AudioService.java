/*
 * Runs one MediaPlayer at a time for the current Playlist: play releases any previous player, sets
 * the data source, and goes from Preparing to Playing when onPrepared fires; completion advances
 * the playlist and errors stop with an ERROR broadcast. Actions arrive through onStartCommand, a
 * bound screen reads state through the getters, and each setState call is broadcast. A PLAY for
 * another playlist is parked in the pending fields until the static onPlaylistLoaded hook hands
 * that playlist over.
 */
package com.sellemex.musik90;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given with a MediaPlayer: bundled assets through the asset manager,
 * remote files and live streams by URL. Bound by the screen for its state, started with the
 * audio actions, and reports every change as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.sellemex.musik90.audio.action.START";
    static final String ACTION_PLAY = "com.sellemex.musik90.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.sellemex.musik90.audio.action.PAUSE";
    static final String ACTION_STOP = "com.sellemex.musik90.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.sellemex.musik90.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.sellemex.musik90.audio.action.NEXT";
    private static final String EXTRA = "com.sellemex.musik90.extra.";
    private static final String BROADCAST = "com.sellemex.musik90.broadcast.";

    /** The running service, set in onCreate and cleared in onDestroy (main thread only). */
    private static AudioService instance;

    /**
     * Track played by ACTION_START, and only when autoStart is set.
     */
    public int startIndex;
    private boolean autoStart;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position, duration and seek are asked of
     * the player only while it holds.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;
    // A PLAY for a playlist not held yet waits here until onPlaylistLoaded brings it.
    private String pendingPlaylistId;
    /**
     * -1 when the parked request named no track.
     */
    private int pendingTrack = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // stop releases the player and still sends a final STATE_CHANGED Stopped broadcast.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // Without autoStart a START only starts the service and plays nothing.
            if (autoStart) {
                play(startIndex);
            }
        } else if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing && player != null) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Plays only when the playlist reports a move by returning true.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted just to receive
        // a null intent.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A null id means the playlist already held.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // Not our playlist: have it loaded and play the track once onPlaylistLoaded brings it.
            pendingPlaylistId = id;
            pendingTrack = index;
            pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    // A failed send is only logged; the request stays parked.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // PLAY of the paused track (or of no track) resumes it.
        boolean pausedTrack = index < 0 || (playlist != null
                && AudioItem.isSame(playlist.getItem(index), currentItem));
        // Example: paused on track 3, PLAY with index 3 or -1 resumes where it paused, while index
        // 5 prepares track 5 from the start. A resume keeps the prepared player, so no Preparing
        // state is sent.
        if (state == PlaybackState.Paused && player != null && pausedTrack) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (index >= 0) {
            play(index);
        } else if (playlist != null) {
            // With nothing selected yet, a manual advance picks the first track; if it fails the
            // index stays -1, and play then stops unless that index is valid.
            if (playlist.getCurrentIndex() == -1) {
                playlist.next(Playlist.Advance.MANUAL);
            }
            play(playlist.getCurrentIndex());
        }
    }

    /** Starts preparing the playlist's track at index; Playing follows in onPrepared. */
    private void play(int index) {
        // Releasing first keeps a single live player, so callbacks from the old one fail the mp !=
        // player checks.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            if (currentItem.hasLocalAsset()) {
                String folder = playlist.folder;
                // Example: folder "sets" and location "a.mp3" give the asset path "sets/a.mp3"; a
                // null or empty folder uses the location alone.
                String path = folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.location : currentItem.location;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
            } else {
                mp.setDataSource(currentItem.location);
            }
        } catch (IOException | RuntimeException e) {
            mp.release();
            fail();
            return;
        }
        // Published only once the source is accepted; onPrepared later matches its argument
        // against it.
        player = mp;
        setState(PlaybackState.Preparing);
        mp.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /** Stops and reports that the current track cannot be played. */
    private void fail() {
        // The message is built before stop, which clears currentItem and would leave the title
        // empty.
        String message = getString(R.string.unable_to_play, getCurrentTitle());
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so position and seek stay off until the next onPrepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that play or stop has already released or replaced.
        if (mp != player) {
            return;
        }
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        // Track change and now-playing text are sent only once playback really starts, not when
        // preparing begins.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // An AUTOMATIC advance is used here; when it returns false playback stops and the track is
        // cleared.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion; stale players get the same answer.
        return true;
    }

    private void setState(PlaybackState newState) {
        // Mirrors the state into the playlist and broadcasts even when it is unchanged.
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must accept CATEGORY_DEFAULT, which every broadcast here carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Called by the playlist manager's worker thread after a load; runs on the main thread. */
    public static void onPlaylistLoaded(final Playlist p) {
        // The hook may be called off the main thread; posting moves the check and the play to the
        // main thread, where instance and the pending fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // Only a playlist whose id matches the parked request is played; any other load is
                // ignored.
                if (service != null && p != null && p.id != null
                        && p.id.equals(service.pendingPlaylistId)) {
                    service.playLoaded(p);
                }
            }
        });
    }

    /** Called by the playlist manager's worker thread before an expanded playlist replaces p. */
    public static void onPlaylistExpanded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                if (service != null && p != null && p.id != null
                        && p.id.equals(service.pendingPlaylistId)) {
                    // Clearing the request means a later onPlaylistLoaded for this id plays
                    // nothing.
                    service.pendingPlaylistId = null;
                    service.pendingTrack = -1;
                    service.pendingTitle = null;
                }
            }
        });
    }

    private void playLoaded(Playlist p) {
        int index = pendingTrack;
        // The track may have moved since the request: find it by its title then.
        AudioItem item = p.getItem(index);
        // Example: a request for track 2 titled "Intro"; if item 2 is missing or has another
        // title, the first item titled "Intro" is used, and if none has it, index 2 is kept.
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < p.size(); i++) {
                if (pendingTitle.equals(p.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // Pending fields are cleared before playing, so a failing play does not leave the request
        // parked.
        pendingPlaylistId = null;
        pendingTrack = -1;
        pendingTitle = null;
        setPlaylist(p);
        play(index);
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Pushes the current state into the new playlist; the playing track and player are left as
        // they are.
        if (p != null) {
            p.state = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, its location when untitled, "" with no track. */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        String title = currentItem.title;
        if (title != null && title.length() > 0) {
            return title;
        }
        // Example: an item with title "" and location "a.mp3" gives "a.mp3".
        return currentItem.location != null ? currentItem.location : "";
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public int getPosition() {
        // -1 until onPrepared has run for the current player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // True only for a STREAM track; a null type counts as not streaming.
        return currentItem != null && currentItem.type != null && currentItem.type.isStream();
    }

    public void seekTo(int ms) {
        if (prepared) {
            // Ignored before onPrepared; each accepted seek is followed by a POSITION_CHANGED
            // broadcast with the requested milliseconds.
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.Repeat mode) {
        // No effect without a playlist; getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.Repeat getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.Repeat.OFF;
    }

    public Playlist.Mode getShuffleMode() {
        return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
