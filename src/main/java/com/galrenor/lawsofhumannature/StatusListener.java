package com.galrenor.lawsofhumannature;

/**
 * Told of every status change of an item in an audio cache map.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
