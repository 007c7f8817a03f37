package com.galrenor.lawsofhumannature;

/**
 * One audio file in the cache, keyed by its URI in the map.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;

    public int progress;

    public boolean downloaded;

    /**
     * The bare name of the file inside the cache directory, "" when none was chosen yet.
     */
    public String fileName = "";

    /**
     * A new item each time, so no caller can change what another one sees.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
