package com.galrenor.lawsofhumannature;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by key (the audio URI), at most capacity of them. Past that the least recently
 * used item is dropped and its file deleted. The helper services read and fill maps on their
 * own threads while the main thread uses them, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map"; it holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The app's own folder on shared storage needs the package name, and no Context reaches here.
    private static final String PACKAGE_NAME = "com.galrenor.lawsofhumannature";

    StatusListener statusListener;

    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order makes the eldest entry the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        if (!item.downloaded || item.fileName.length() <= 0) {
            return;
        }
        final String path = pathOf(item.fileName);
        new FileDeleter(new FileDeleter.DeleteCallback() {

            @Override
            public final void onDeleted(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The item for the key, added if the key is new.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.downloaded);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is called outside the lock: it broadcasts and may call back into the map.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The full path of the key's file, or "" when it has none.
     */
    public String getFilePath(String key) {
        String fileName = getFileName(key);
        return (fileName.length() > 0) ? pathOf(fileName) : "";
    }

    private String pathOf(String fileName) {
        return getDirectory() + File.separator + fileName;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + PACKAGE_NAME + "/files/audio";
    }

    /**
     * A file name that stays the same for a URI and differs between URIs, keeping the URI's
     * extension so players can tell the format.
     */
    public String createFileName(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return (extension != null && extension.length() > 0) ? name + "." + extension : name;
    }

    /**
     * Take over all items of another map; on a shared key its item wins, being the newer one.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * The items as JSON, least recently used first, so a map read back keeps the order.
     * Statuses and progress belong to a running session and are not kept.
     */
    public synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("fileName", entry.getValue().fileName)
                    .put("downloaded", entry.getValue().downloaded));
        }
        return array;
    }

    public static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.item(object.getString("key"));
            item.fileName = object.getString("fileName");
            item.downloaded = object.getBoolean("downloaded");
        }
        return map;
    }
}
