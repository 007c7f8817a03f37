/*
 * Operations on the audio cache, each addressed by a string key: start a download with optional
 * autoplay, delete an entry, look up items, names and paths.
 */
package com.galrenor.lawsofhumannature;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheController {

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCachePath();

    void setCacheFlag(String key, boolean flag);
}
