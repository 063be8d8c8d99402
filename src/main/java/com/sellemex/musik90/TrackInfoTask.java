package com.sellemex.musik90;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Reads the title, artist, album and year tags of a file or URL. Tags that can't be read are null.
 */
public class TrackInfoTask extends BaseTask<String, Void, String[]> {

    public interface Listener {
        void onTrackInfoReady(String title, String artist, String album, String year);
    }

    /**
     * The order here fixes each tag's index in the result: 0 title, 1 artist, 2 album, 3 year.
     */
    private static final int[] KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    private final Listener listener;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Only the first parameter is used.
        final String location = params[0];
        return readTags(retriever -> {
            if(location.regionMatches(true, 0, "http://", 0, 7)
                    || location.regionMatches(true, 0, "https://", 0, 8)) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }

    /**
     * Expects at least four entries and unpacks them in KEYS order.
     */
    static void deliver(Listener listener, String[] tags) {
        listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
    }

    /** Tags in the order title, artist, album, year; all null when the source can't be read. */
    static String[] readTags(Consumer<MediaMetadataRetriever> source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final String[] tags = new String[KEYS.length];
        try {
            // A source that throws, such as one pointed at a missing file, drops to the all-null
            // result.
            source.accept(retriever);
            for(int i = 0; i < KEYS.length; i++) {
                tags[i] = retriever.extractMetadata(KEYS[i]);
            }
        } catch(RuntimeException e) {
            // A fresh array, so no tags read before the failure are returned.
            return new String[KEYS.length];
        } finally {
            try {
                // Failures on release are swallowed so they can't replace the tags already read.
                retriever.release();
            } catch(IOException | RuntimeException ignored) {
                // nothing left to free
            }
        }
        return tags;
    }
}
