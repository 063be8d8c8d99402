package com.sellemex.musik90;

/**
 * Cache state of one track: download status, downloaded flag, playback progress and file.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** true when the file has been downloaded */
    public boolean pinned;
    public Status status = Status.NONE;
    /** own path of the file, null for the path derived from the key */
    public String path;
    public int progress;
    /** file suffix, null for the one derived from the key */
    public String suffix;

    /**
     * A fresh item: status NONE, not pinned, progress 0, and path and suffix null, so the
     * key-derived path and suffix apply.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
