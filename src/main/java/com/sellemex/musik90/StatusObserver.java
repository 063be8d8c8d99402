package com.sellemex.musik90;

/**
 * Changes the cache state of the items of an audio cache.
 */
public interface StatusObserver {

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    /**
     * Receives an item's new status together with that item's key.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
