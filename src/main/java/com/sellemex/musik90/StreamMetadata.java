package com.sellemex.musik90;

/**
 * What a Shoutcast status page (7.html) tells about a stream.
 */
public final class StreamMetadata {

    /**
     * All counts are 0 and the title is "". empty() always returns this same instance, so callers
     * can test for it by identity.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String nowPlaying;

    /** values in page order: current, status, peak, max, unique, bitrate. */
    private StreamMetadata(int[] values, String nowPlaying) {
        // Fields are filled in page order, not declaration order, so status is the second value.
        currentListeners = values[0];
        online = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.nowPlaying = nowPlaying;
    }

    /** The one instance that stands for "no metadata". */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Parses the text of a status page, "currentlisteners,status,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle" (the song title may hold commas). Null if it is not one.
     */
    static StreamMetadata parse(String text) {
        // The limit of 7 keeps commas in the title inside the last part. For example,
        // "3,1,10,50,2,128,A, B" gives the title "A, B". Text with fewer than seven fields returns
        // null.
        final String[] parts = text.trim().split(",", 7);
        if(parts.length != 7) {
            return null;
        }
        final int[] values = new int[6];
        try {
            for(int i = 0; i < values.length; i++) {
                // One field that isn't an integer rejects the whole page.
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch(NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(values, parts[6].trim());
    }
}
