package com.rentedex.music;

/**
 * One entry of an {@link AudioCacheMap}: the status, local path, pinned flag and download
 * progress of a track.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile Status status = Status.READY;
    volatile String path = "";
    volatile boolean pinned;
    volatile int progress;

    /**
     * @return a new item that is in no map
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
