/*
 * Each request runs on the IntentService worker thread, one at a time. It reads the private file
 * named by FILENAME, parses it as a JSON array through AudioCacheMap.fromJson, and registers the
 * map with AudioCacheService under that file name. It then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR. read is static because AudioCacheUpdater also uses it to load a map that is not in
 * memory.
 */
package com.galrenor.lawsofhumannature;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME back into a map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The whole file is buffered before decoding. A multi-byte UTF-8 character split across two
     * 8192-byte reads is then still decoded correctly.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
        }
        return AudioCacheMap.fromJson(new JSONArray(data.toString("UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerMap(filename, read(this, filename));
            action = "com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.ERROR";
        }
        // The request's extras go back with the result, MERGE_AND_DELETE among them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcast(action, intent));
    }
}
