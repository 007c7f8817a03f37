package com.galrenor.lawsofhumannature;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    // Apart from the saver's id, so that neither service's end takes the other's notification.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = "com.galrenor.lawsofhumannature.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A map still in memory is the one a later switch will use, so it is marked too.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                }
            }
            // The map keeps bare names inside its directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            AudioCacheSaver.write(this, filename, map);
            action = "com.galrenor.lawsofhumannature.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            // Reported as ERROR below.
        }
        // KEY, PATH and the autoplay extras go back with the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcast(action, intent));
    }
}
