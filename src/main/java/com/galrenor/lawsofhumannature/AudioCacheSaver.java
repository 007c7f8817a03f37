package com.galrenor.lawsofhumannature;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    // Not the id of AudioCacheService's notification: ending this service takes its own away.
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must soon call startForeground on API 26
     * and later; the channel is the one AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        byte[] data = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = "com.galrenor.lawsofhumannature.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.galrenor.lawsofhumannature.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR below.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcast(action, intent));
    }
}
