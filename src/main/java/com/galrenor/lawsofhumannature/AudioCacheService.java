/*
 * Runs an Android service that keeps an in-memory cache map of audio items keyed by source URI,
 * and starts helper services that download files, save the map to a file and load it back.
 * Requests come in through onStartCommand actions or the AudioCacheController methods. download()
 * marks an item queued, starts FileDownloader and enters the foreground; the inner receivers then
 * update the map, rebroadcast results under AudioCache actions and count active downloads down.
 * When that count reaches zero, the map is saved if it changed since the last successful save, and
 * the service leaves the foreground. savingFilename and loadingFilename drop repeat save and load
 * requests, and a static registry lets components look up a map by its file name.
 */
package com.galrenor.lawsofhumannature;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service will manage the audio cache
 * loading file from disk and writing to file.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Receiver to handle updates from the
     * AudioCacheUpdater.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receiver to handle updates from the
     * FileDownloader.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Receiver to handle updates from the
     * AudioCacheSaver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Receiver to handle updates from the
     * AudioCacheLoader.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Obtained in onCreate. Every outgoing AudioCache broadcast and every receiver registration
     * goes through it, so it must be set before any receiver or broadcast method runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The filename for the current cache map.
     */
    String currentCacheName = "";

    /**
     * Name of the cache file whose save is in flight. startSave drops a second request for this
     * name, and the saver receiver ignores results that carry any other name. It is reset to "" on
     * SAVED, CANCELLED and ERROR, and in onCreate and onDestroy.
     */
    private String savingFilename;
    /**
     * Name of the cache file whose load is in flight. loadFile drops a repeat request for it, and
     * the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND and ERROR, except for
     * merge-and-delete results.
     */
    private String loadingFilename;

    /**
     * The filename that is going to be loaded when
     * the saving file has been done.
     */
    private String queuedFilename = "";

    /**
     * Epoch milliseconds of the last status change, load or merge. isChangedSinceSave compares it
     * with lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * This is the epoch milliseconds at which the last save that reported SAVED was started.
     */
    private long lastSaveTime;
    /**
     * This is the epoch milliseconds at which the save in flight was started.
     */
    private long saveStartTime;

    /**
     * Keep track of requests in progress for files to download
     * to avoid duplicate download requests in case they come in
     * while a previous download is in progress.
     */
    private Set<String> pendingDownloads;

    /**
     * Counting mechanism of download requests. When a request is received,
     * increment. When a download is complete, decrement. In this way, foreground
     * status for the service can be maintained as long as there is any outstanding
     * request.
     */
    private int activeDownloads;

    /**
     * Optional second listener. statusChangeListener calls it after broadcasting, but only when it
     * is not null.
     */
    private StatusListener statusListener;

    /**
     * Set in onCreate. It creates the notification channel on Android O and later, and posts
     * progress updates under the foreground notification's id.
     */
    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and then reused, so each progress update only changes
     * the content text and the progress values.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Callback when a file has been deleted and can be removed from
     * the cache.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {

        /**
         * Called when a file has been successfully or not successfully
         * deleted from the file system.
         */
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            // A successful delete is broadcast as DELETED with the key and path. A failed one is
            // broadcast as ERROR with a localized message that names the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The cache map in memory.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCapacity(), mapDeleteListener);

    /**
     * Field initializers run in textual order, so this listener is still null when cacheMap's
     * initializer above runs. onCreate and switchCache attach it to the running map instead.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        /**
         * If a status changes on an audio cache map,
         * notify anyone listening to the broadcast channel.
         */
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {

            // Stamps the change so saveIfChanged will save. For example, with lastSaveTime 1000
            // and a change at 1500, 1500 > 1000 and a save starts.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum name, so receivers can turn it back with
            // CacheItem.Status.valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);

            broadcastManager.sendBroadcast(intent);

            // The extra listener is told after the local broadcast has gone out.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Get the capacity of an audio cache map.
     *
     * @return the size that needs to be set to the AudioCacheMap constructor.
     */
    static int getCapacity() {
        // Fixed at 1024. Every map this class creates uses this value.
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // The count goes up before startForeground. Each counted downloader or updater result
        // decrements it, and the service leaves the foreground when it falls to zero. Calling
        // startForeground again with the same id just replaces the notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Whenever a cache map is created in memory, register it
     * so it can be referenced from the service or associated
     * service components if necessary. A null map unregisters it.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        // A null or empty name is ignored, so the registry never holds an entry under "".
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // Created lazily. The registry is static, so every instance of the service and every
        // caller of getMap in the process shares it.
        if (cacheMapRegistry == null) {
            cacheMapRegistry = new ConcurrentHashMap<>();
        }
        if (cacheMapRegistry == null) {
            return;
        }
        // ConcurrentHashMap rejects null values, so a null map takes the remove branch and never
        // reaches put.
        if (map != null) {
            cacheMapRegistry.put(filename, map);
        } else {
            cacheMapRegistry.remove(filename);
        }
    }

    /**
     * Records in this class's private preferences that a cache file was not found, or was merged
     * away, so it can be checked later by name. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);

        if (sharedPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {
            return;
        }

        // The key is the prefix joined with the file name. For example, a file named "cacheA"
        // gives the key "notfound_cacheA".
        editor.putBoolean(NOTFOUND_PREFERENCE_KEY_PREFIX.concat(filename), true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // with no result reported.
        editor.apply();
    }

    /**
     * Start the saver service for the given map.
     */
    private void startSave(String filename, AudioCacheMap map) {

        // Nothing is saved without a name and a map. Because of this, saveIfChanged does nothing
        // while currentCacheName is "".
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }

        // A repeat request for the save in flight is dropped. A request under a different name
        // replaces savingFilename, and after that the saver receiver ignores results that carry
        // the earlier name.
        if (filename.equals(savingFilename)) {
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // The intent carries only the file name, so the map is registered under that name first to
        // make it reachable through getMap.
        registerMap(filename, map);

        saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        savingFilename = filename;
        // The start time, not the finish time, later becomes lastSaveTime. A change stamped while
        // the save runs is therefore later than it and still counts as unsaved.
        saveStartTime = System.currentTimeMillis();

        // Started as a foreground service. On Android O and later, the started service must call
        // startForeground shortly after it starts.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Start the loader service for the given filename.
     */
    final void loadFile(String filename) {

        // Null and empty names are dropped, and so is a repeat of the load already in flight.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        // Set before the service starts, so a second request right after this one is dropped as a
        // repeat.
        loadingFilename = filename;

        startService(loadIntent);

        // A load started directly for the queued name clears the queue, so the saver receiver will
        // not load it a second time.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * If there was a change since the last save,
     * start a save service.
     */
    private void saveIfChanged() {
        // Saves under currentCacheName. startSave ignores an empty name, so with no current cache
        // nothing is written.
        if (isChangedSinceSave()) {
            startSave(currentCacheName, cacheMap);
        }
    }

    /**
     * Whether the cache map has changed since it was last saved.
     */
    private boolean isChangedSinceSave() {
        // The comparison is strict, so equal stamps count as saved. For example, a change at 2000
        // and a save started at 2000 give false.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Set up the notification builder for progress
     * when downloading a file.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built on first use. The channel id must match the one onCreate registers on Android O
        // and later.
        if (notificationBuilder == null) {
            String channelId = "audio_cache";

            // Marked as ongoing and alert-once, so the repeated progress posts neither re-alert
            // the user nor let the notification be swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Keep track of pending requests to download.
     */
    private void addPendingDownload(String fromUri) {
        // The receivers set the set back to null when it empties, so it is created again here as
        // needed.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // A set keeps one entry per URI, so adding a key that is already pending changes nothing.
        pendingDownloads.add(fromUri);
    }

    /**
     * Request a save of the current cache map under
     * the given filename.
     */
    final void saveFile(String filename) {
        // Saves the running map under the given name. Null, empty and in-flight names are dropped
        // by startSave.
        startSave(filename, cacheMap);
    }

    /**
     * Update the progress of a download.
     */
    public final void updateProgress(String key, int progress) {
        // Does nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Update the progress and status of a cache item.
     */
    public final void updateItem(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Like the methods above, it does nothing when there is no running map.
     */
    public final void updateItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Tells listeners that a requested file is already on disk, with its source URI and local
     * path, so no download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Once a download is finished, broadcast to any
     * receivers that the request for the file to
     * download is done.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent by both the downloader receiver and the updater receiver. The updater receiver
        // sends it even for keys that were not pending.
        Intent intent = new Intent();
        intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch the current cache map with another. First attempt to load
     * from the registered caches map, and, if it is not in the registered
     * map cache, create a new one instead.
     */
    final void switchCache(String cacheName, boolean replaceCache) {
        // getMap returns null for a null or empty name. In that case a fresh map is made,
        // registerMap and loadFile both ignore the name, and currentCacheName becomes "".
        AudioCacheMap switchMap = getMap(cacheName);

        if (switchMap == null) {
            // The new map gets both listeners here, because the constructor only takes the delete
            // listener.
            cacheMap = new AudioCacheMap(getCapacity(), mapDeleteListener);
            cacheMap.statusListener = statusChangeListener;

            // Registered so that a later switch to the same name reuses this map instead of
            // creating another one.
            registerMap(cacheName, cacheMap);

            // Reads the file from disk. The result arrives later in AudioCacheLoaderReceiver,
            // which checks it against currentCacheName, set below.
            loadFile(cacheName);
        } else {
            // The listeners are attached again because a registered map may have been created or
            // registered without them.
            switchMap.deleteListener = mapDeleteListener;
            switchMap.statusListener = statusChangeListener;
            // The running map is merged into the target only when replacing, and never into
            // itself. The target then becomes the running map.
            if (replaceCache && cacheMap != null && switchMap != cacheMap) {
                // Migrate over all the items from a running cache.
                switchMap.merge(cacheMap);
            }

            cacheMap = switchMap;
        }

        // Set in both branches. Downloads started after this carry the new name as
        // EXTRA_AUDIO_CACHE_FILENAME.
        currentCacheName = cacheName;
    }

    /**
     * Handles the five FileDownloader actions: DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
     * ERROR. It updates the running map, relays results, and counts finished downloads against
     * activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Receive updates on downloads and save the cache
         * once all the downloads are finished.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The cache name that download() stamped on the request when it was made.
            final String filenameExtra = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean forCurrentCache = false;
            // forCurrentCache is true only when the download was requested under the cache name
            // that is current now. When it is false, a download event is still applied if the
            // running map happens to hold the same key.
            if (filenameExtra != null && filenameExtra.equals(currentCacheName)) {
                forCurrentCache = true;
            }

            // Marks the key as downloading and adds it to pendingDownloads. Because of that, a
            // later DOWNLOADED, CANCELLED or ERROR for it counts, even when forCurrentCache is
            // false.
            if ("com.galrenor.lawsofhumannature.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // An event without a source URI is ignored.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // An event for another cache is ignored unless the running map holds the same key.
                if (!forCurrentCache && !cacheMap.hasItem(fromUri)) {
                    return;
                }
                final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                addPendingDownload(fromUri);

                broadcastDownloading(fromUri, toPath);
            }

            if ("com.galrenor.lawsofhumannature.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Applies the event to the running map when it belongs to the current cache or the
                // map holds the key.
                if (forCurrentCache || cacheMap.hasItem(fromUri)) {

                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // On autoplay, the caller's PendingIntent is fired. If it has been cancelled,
                    // the exception is ignored and nothing plays.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only results for the current cache or for pending keys count. For example, a
                    // download requested under cache "a" finishing after a switch to "b", with its
                    // key not pending, is not counted.
                    boolean counts = false;
                    if (forCurrentCache || isPending(fromUri)) {
                        counts = true;
                    }

                    // update
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Listeners hear about the download before any save or foreground change
                    // below.
                    broadcastDownloaded(fromUri, toPath);

                    if (counts) {
                        // The decrement is clamped at zero. At zero, the map is saved if it
                        // changed, and stopForeground(true) leaves the foreground and removes the
                        // notification.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file; let the updater mark it there.
                if (!forCurrentCache) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // All four values are needed for the updater. If any is missing, the download
                    // is not recorded in the other cache.
                    if (filenameExtra == null || filenameExtra.length() <= 0 || fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
                        return;
                    }
                    Intent setIntent = new Intent("com.galrenor.lawsofhumannature.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // The downloader's extras are copied first, and then the cache name, key
                        // and path are set over them explicitly.
                        setIntent.putExtras(intent.getExtras());
                    }
                    setIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filenameExtra);
                    setIntent.putExtra(EXTRA_KEY, fromUri);
                    setIntent.putExtra(EXTRA_PATH, toPath);

                    // Started as a foreground service. Its outcome comes back through
                    // AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                }
            }

            // Progress only updates the notification. The map's item progress is left unchanged
            // here.
            if ("com.galrenor.lawsofhumannature.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrentCache && !cacheMap.hasItem(fromUri)) {
                    return;
                }
                // A missing extra reads as 0. Both values are narrowed to int for the
                // notification's progress bar.
                final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                String message = "";
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                if (toPath != null) {
                    // The text shown is the part of the path after the last '/', or after the last
                    // '\\' when there is no '/'. For example, "/dir/a.mp3" gives "a.mp3", and
                    // "a.mp3" stays as it is.
                    int slashIndex = toPath.lastIndexOf('/');
                    if (slashIndex < 0) {
                        slashIndex = toPath.lastIndexOf('\\');
                    }
                    if (slashIndex >= 0) {
                        message = toPath.substring(slashIndex + 1);
                    } else {
                        message = toPath;
                    }
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(message)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                // Uses the same id as the foreground notification, so this updates it in place
                // instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.galrenor.lawsofhumannature.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrentCache && !cacheMap.hasItem(fromUri)) {
                    return;
                }
                // The status changes before the pending check. A map that holds the key is
                // therefore marked cancelled even when the event is not counted.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Only counted events change pendingDownloads and activeDownloads, as in the
                // DOWNLOADED branch.
                if (!forCurrentCache && !AudioCacheService.this.isPending(fromUri)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }

            if ("com.galrenor.lawsofhumannature.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!forCurrentCache && !cacheMap.hasItem(fromUri)) {
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                // The downloader's message is sent under EXTRA_FILE. When there is no message,
                // broadcastError sends an empty EXTRA_FILE.
                final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_FILE, message);

                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // As with CANCELLED, the map shows the error, but only counted events change the
                // counters.
                if (!forCurrentCache && !AudioCacheService.this.isPending(fromUri)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Broadcast that a download has started.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load in flight reports CANCELLED, with that cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message extra, used for save and load
     * failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends both the file key and a readable message. The delete listener and deleteCached use it
     * when a file cannot be removed.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a cached file has been deleted.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // Sent by mapDeleteListener and by deleteCached after a successful file delete.
        Intent intent = new Intent();
        intent.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the results of the SET_DOWNLOADED requests that FileDownloaderReceiver forwards for
     * downloads belonging to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galrenor.lawsofhumannature.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the key under EXTRA_KEY, not EXTRA_FROM_URI.
                final String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                final String toPath = intent.getStringExtra(EXTRA_PATH);

                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                // Autoplay works as in the downloader branch: the PendingIntent is fired, and a
                // cancelled one is ignored.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A key that is not pending still produces DOWNLOADED for listeners, but it leaves
                // the counters and foreground state alone.
                if (!isPending(fromUri)) {
                    broadcastDownloaded(fromUri, toPath);
                    return;
                }
                // update
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                broadcastDownloaded(fromUri, toPath);

                // Same count-down as the downloader receiver: clamped at zero, then save if
                // changed and leave the foreground.
                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }

            if ("com.galrenor.lawsofhumannature.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                // Cancelled updates only matter for pending keys. No broadcast is sent for them.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }
                // update
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }

            if ("com.galrenor.lawsofhumannature.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                // An updater error sends no broadcast. It only releases the pending slot and the
                // count.
                if (fromUri == null || fromUri.length() <= 0 || !isPending(fromUri)) {
                    return;
                }
                // update
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                activeDownloads--;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each one ends the save in flight and, if a name is queued,
     * starts its load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galrenor.lawsofhumannature.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // A result for a save that is not the one in flight is ignored.
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // Only a successful save clears the dirty state. Cancel and error leave
                // lastSaveTime as it is, so the next saveIfChanged tries again. The start time is
                // taken, so a change made while the save ran still counts as unsaved.
                lastSaveTime = saveStartTime;

                Intent broadcast = new Intent();
                broadcast.setAction("com.galrenor.lawsofhumannature.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);

                // Cleared after the broadcast, so a new save under the same name can start.
                savingFilename = "";

                // If there was a file queued up for load, start it now.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }

            if ("com.galrenor.lawsofhumannature.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // A cancelled save leaves lastSaveTime as it is, so the map still counts as
                // changed.
                broadcastCancelled(filename);

                savingFilename = "";

                // If there was a file queued up for load, start it now.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }

            if ("com.galrenor.lawsofhumannature.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                // tries again.
                broadcastError();

                savingFilename = "";

                // If there was a file queued up for load, start it now.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadFile(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal LOADED makes the loaded map current. A
     * merge-and-delete LOADED folds the running map into a map loaded from another file, then
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // When the extra is missing it reads as false, which means a normal load.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                boolean broadcast = false;

                if (mergeAndDelete) {
                    // A merge into the current cache's own file is skipped, because that would
                    // fold the map into itself.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentCacheName)) {

                        // Looks the loaded map up under its file name. When there is none, nothing
                        // changes and no broadcast is sent.
                        AudioCacheMap loadedMap = getMap(filename);

                        if (loadedMap != null) {
                            // Merge the running cache into the loaded one and
                            // keep it under the current cache name.
                            loadedMap.deleteListener = mapDeleteListener;
                            loadedMap.statusListener = statusChangeListener;
                            // The running map's items are merged into the loaded map, which then
                            // replaces it and is registered under the current cache name.
                            if (loadedMap != cacheMap && cacheMap != null) {
                                loadedMap.merge(cacheMap);
                            }
                            cacheMap = loadedMap;
                            registerMap(currentCacheName, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted asynchronously, and the outcome is
                            // ignored.
                            File deleteFile = getFileStreamPath(filename);

                            final String absolutePath = deleteFile.getAbsolutePath();
                            if (deleteFile.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {

                                    @Override
                                    public final void onDeleted(boolean success) {
                                    }
                                }).execute(absolutePath);
                            }

                            // The old file is recorded as not found, and its registry entry is
                            // dropped, so the merged map stays reachable only under the current
                            // name.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && cacheMapRegistry != null) {
                                cacheMapRegistry.remove(filename);
                            }

                            broadcast = true;
                        }
                    }

                    if (broadcast) {
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under the current cache name.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }

                    // A merge-and-delete result never reaches the normal load handling below, and
                    // it does not clear loadingFilename.
                    return;
                }

                // Only a load for the current cache is applied. switchCache with replace set
                // merges the running map into the registered loaded map, unless the registered map
                // is already the running one.
                if (filename.equals(currentCacheName)) {

                    switchCache(filename, true);

                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // A load for a name that is neither current nor in flight is ignored without
                    // any change.
                    loadingFilename = "";
                } else if (filename.equals(loadingFilename)) {
                    // Ignored, but no longer in flight, so a later load of it is not dropped as a
                    // repeat.
                    loadingFilename = "";
                }

            }

            if ("com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A cancel for a load that is not in flight is ignored.
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastCancelled(filename);

                loadingFilename = "";
            }

            if ("com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // For a merge-and-delete, a missing file is only recorded through markNotFound,
                // which ignores a null or empty name. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A normal load's missing file counts as an error only when it is the load in
                    // flight.
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastError();

                    loadingFilename = "";
                }
            }

            if ("com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // An error during a merge-and-delete is dropped without a broadcast, and
                // loadingFilename is left as it is.
                if (!mergeAndDelete) {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastError();

                    loadingFilename = "";
                }

            }
        }
    }

    /**
     * Null-safe. It is false while the set is null or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Returns true when the key is already pending, already on disk, or its request has been sent.
     * Returns false when there is no map, no URI, or no network.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeat request returns true without starting a second downloader or
        // adding to the count.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Without overwrite, a recorded download whose file still exists is only marked READY and
        // announced. If the file is gone, the code falls through and downloads it again.
        if (!overwrite && cacheMap.isDownloaded(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);

            File file = new File(toPath);

            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                broadcastAlreadyInCache(fromUri, toPath);

                return true;
            }
        }

        // Without a network, the request is refused before the item is marked queued.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        // mkdirs returns false when the directory already exists, and that result is not checked.
        File file = new File(cacheMap.getDirectory());
        file.mkdirs();

        // The local name is created and stored on the item first. getFilePath then gives the full
        // destination path sent to the downloader.
        final String toPath = cacheMap.createFileName(fromUri);

        cacheMap.setFileName(fromUri, toPath);

        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Stamps the current cache name, so the receivers can tell later whether a result belongs
        // to the cache that is current then.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentCacheName);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoplayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        // The downloader is always told not to overwrite. The overwrite argument only decides,
        // above, whether an existing file skips the download.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

        // Only a request that reaches the downloader enters the foreground: a downloader result
        // counts it down, and nothing would for the requests that return earlier.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        startForegroundNotification(notification);

        startService(downloadIntent);

        // Marked pending after the downloader starts. A DOWNLOADING broadcast adds the same key
        // again without effect.
        addPendingDownload(fromUri);

        return true;
    }

    public final boolean requestDownload(final String uriString) {
        // Shorthand for a download with no overwrite and no autoplay.
        return download(uriString, false, false, null);
    }

    @Override
    public final boolean deleteCached(final String key) {
        // Refused without a map, without a key, or without a network.
        if (cacheMap == null || key == null || key.length() <= 0 || !NetworkChecker.isAvailable()) {
            return false;
        }
        // Only items recorded as downloaded can be deleted. Other items give false.
        if (!cacheMap.isDownloaded(key)) {
            return false;
        }
        final String path = cacheMap.getFilePath(key);

        // An item with no stored path counts as deleted and returns true, but the item is not
        // changed.
        if (path == null || path.length() <= 0) {
            return true;
        } else {
            File file = new File(path);
            if (file.exists()) {

                // Reset the cache item once the file is gone.
                new FileDeleter(new FileDeleter.DeleteCallback() {

                    @Override
                    public final void onDeleted(boolean success) {
                        // The item is reset and DELETED is broadcast only after the asynchronous
                        // delete succeeds. On failure the item stays marked as downloaded.
                        if (success) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // When the file is already gone, the item is reset at once and no broadcast is
                // sent.
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }

        // Returns true as soon as a delete is started, before its outcome is known.
        return true;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            // With no running map, callers get an empty item instead of null.
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasEntry(String key) {
        // False when there is no running map.
        return (cacheMap != null && cacheMap.hasItem(key));
    }

    @Override
    public final boolean isCached(String key) {
        return (cacheMap != null && cacheMap.isDownloaded(key));
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            // Returns "" instead of null when there is no map, as getFileName and getCachePath
            // below do.
            return "";
        }
    }

    @Override
    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final void setCacheFlag(String key, boolean flag) {
        // Changes only the downloaded flag and does not touch the file on disk.
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Retrieve a cache by name from the registry.
     */
    public static AudioCacheMap getMap(String name) {
        // Returns null for a null or empty name, and before anything has been registered.
        if (name != null && name.length() > 0 && cacheMapRegistry != null) {
            return cacheMapRegistry.get(name);
        } else {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receivers below register through it, and so do all
        // broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. The id must match the one the
        // builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, no badge, lights or vibration, so the
            // download notice stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The initializer has already made a map. This replaces a missing map or the shared EMPTY
        // map with a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCapacity(), mapDeleteListener);
        }
        // The status listener is attached here because cacheMap's initializer ran before
        // statusChangeListener was assigned.
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is created and registered only once. onDestroy sets them back to null
        // after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.galrenor.lawsofhumannature.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.galrenor.lawsofhumannature.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.galrenor.lawsofhumannature.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.galrenor.lawsofhumannature.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.galrenor.lawsofhumannature.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.galrenor.lawsofhumannature.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.galrenor.lawsofhumannature.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.galrenor.lawsofhumannature.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save is in flight when the service starts, so any earlier name is cleared.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.galrenor.lawsofhumannature.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // No load is in flight when the service starts, so any earlier name is cleared.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.galrenor.lawsofhumannature.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.galrenor.lawsofhumannature.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.galrenor.lawsofhumannature.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives while the service is shutting
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is cleared before saveIfChanged below, so a save under the current
            // name is not dropped as a repeat of one that was in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The last chance to write unsaved changes for the current cache.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that stays in the registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing here.
        String action = intent.getAction();

        if (action.equals("com.galrenor.lawsofhumannature.AudioCache.action.START")) {
        } else if (action.equals("com.galrenor.lawsofhumannature.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing save name falls back to the current cache. If both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentCacheName != null && currentCacheName.length() > 0)) {
                filename = currentCacheName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With onlyIfChanged set, the save happens only when a change is newer than the last
            // successful save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.galrenor.lawsofhumannature.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing load name falls back to the current cache name.
            if ((filename == null || filename.length() == 0) && (currentCacheName != null && currentCacheName.length() > 0)) {
                filename = currentCacheName;
            }

            // Switching makes the cache current and loads it from disk when it is not in memory.
            switchCache(filename, false);
        } else if (action.equals("com.galrenor.lawsofhumannature.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.galrenor.lawsofhumannature.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is ignored here. Callers learn the outcome through the local
            // broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.galrenor.lawsofhumannature.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            // Like a download, the result is ignored, and outcomes arrive as DELETED or ERROR
            // broadcasts.
            deleteCached(fromUri);
        }

        // The service is not restarted after the system kills it unless new start requests are
        // pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Static and shared through registerMap and getMap. Created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry;

    /**
     * Prefix for the preference keys written by markNotFound.
     */
    private static final String NOTFOUND_PREFERENCE_KEY_PREFIX = "notfound_";

    static final String EXTRA_ACCEPT_HEADER = "com.galrenor.lawsofhumannature.extra.ACCEPT_HEADER";

    private static final String EXTRA_AUTOPLAY = "com.galrenor.lawsofhumannature.extra.AUTOPLAY";

    /**
     * Carries the name of the cache a download was requested under. The downloader and the updater
     * both pass it back.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galrenor.lawsofhumannature.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_AUTOPLAY_INTENT = "com.galrenor.lawsofhumannature.extra.AUTOPLAY_INTENT";

    static final String EXTRA_ERROR_MESSAGE = "com.galrenor.lawsofhumannature.extra.ERROR_MESSAGE";

    private static final String EXTRA_FILE = "com.galrenor.lawsofhumannature.extra.FILE";

    static final String EXTRA_FILENAME = "com.galrenor.lawsofhumannature.extra.FILENAME";

    static final String EXTRA_FROM_URI = "com.galrenor.lawsofhumannature.extra.FROM_URI";

    static final String EXTRA_KEY = "com.galrenor.lawsofhumannature.extra.KEY";

    /**
     * Marks loader results that belong to a merge-and-delete, not a normal load.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.galrenor.lawsofhumannature.extra.MERGE_AND_DELETE";

    private static final String EXTRA_ONLY_IF_CHANGED = "com.galrenor.lawsofhumannature.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_OVERWRITE = "com.galrenor.lawsofhumannature.extra.OVERWRITE";

    static final String EXTRA_PATH = "com.galrenor.lawsofhumannature.extra.PATH";

    static final String EXTRA_PROGRESS_BYTES = "com.galrenor.lawsofhumannature.extra.PROGRESS_BYTES";

    private static final String EXTRA_STATUS = "com.galrenor.lawsofhumannature.extra.STATUS";

    static final String EXTRA_TOTAL_BYTES = "com.galrenor.lawsofhumannature.extra.TOTAL_BYTES";

    private static final String EXTRA_TIMESTAMP = "com.galrenor.lawsofhumannature.extra.TIMESTAMP";

    static final String EXTRA_TO_PATH = "com.galrenor.lawsofhumannature.extra.TO_PATH";

    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.galrenor.lawsofhumannature.extra.UNACCEPTABLE_MIME_TYPES";
}
