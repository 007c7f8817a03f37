/*
 * Downloads one request at a time on the IntentService worker thread. Each request first gets a
 * DOWNLOADING broadcast, then its HTTP status and content type are checked. The body is then
 * streamed into the target file with throttled PROGRESS reports, ending in a final PROGRESS plus
 * DOWNLOADED, or in ERROR or CANCELLED. Every broadcast goes through broadcast(), so it carries
 * all of the request's extras for receivers to match results to requests. onDestroy, on the main
 * thread, sets the volatile cancelled flag that the copy loop polls.
 */
package com.galrenor.lawsofhumannature;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, reporting each step with the request's extras.
 */
public class FileDownloader extends IntentService {

    // Progress is reported at most this often, so the notification is not flooded.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Set when the service is stopped while a download still runs on the worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // The copy loop checks this flag before each read, so a running download stops after the
        // chunk in progress.
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A result echoing the request's extras, which the receivers read back. The other helper
     * services report the same way.
     */
    static Intent broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Intent filter matching requires every category on the intent to appear in the receiver's
        // filter. Receivers of these results must therefore list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // This is sent before connecting, so a connection failure shows up as DOWNLOADING followed
        // by ERROR.
        send(broadcast("com.galrenor.lawsofhumannature.FileDownloader.broadcast.DOWNLOADING", request));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));

            // getResponseCode sends the request. HttpURLConnection follows same-protocol redirects
            // itself, so any code left outside 2xx is reported. For example, 404 gives the message
            // "HTTP 404".
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                send(broadcast("com.galrenor.lawsofhumannature.FileDownloader.broadcast.ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "HTTP " + code));
                return;
            }

            // A server may answer an audio URI with a page, such as a login or error page.
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && refused != null) {
                for (String type : refused) {
                    // This is a case-insensitive prefix match. A refused "text/" matches
                    // "text/html; charset=utf-8", and "TEXT/HTML" matches "text/html".
                    if (contentType.regionMatches(true, 0, type, 0, type.length())) {
                        send(broadcast("com.galrenor.lawsofhumannature.FileDownloader.broadcast.ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, contentType));
                        return;
                    }
                }
            }

            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1 and receivers
            // must allow for it.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk report at once, because the time since boot is
            // far past the interval.
            long progressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // For example, with a chunk every 100 ms, about every fifth chunk sends a
                    // report.
                    if (SystemClock.elapsedRealtime() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = SystemClock.elapsedRealtime();
                        send(progress(request, progressBytes, totalBytes));
                    }
                }
            }
            // A stopped download leaves only part of the body, so the file is removed and
            // CANCELLED is sent instead of DOWNLOADED.
            if (cancelled) {
                file.delete();
                send(broadcast("com.galrenor.lawsofhumannature.FileDownloader.broadcast.CANCELLED", request));
                return;
            }
            // The last throttled report may be behind. For example, it may read 900,000 of
            // 1,000,000 bytes, so the full count is sent once more before DOWNLOADED.
            send(progress(request, progressBytes, totalBytes));
            send(broadcast("com.galrenor.lawsofhumannature.FileDownloader.broadcast.DOWNLOADED", request));
        } catch (IOException e) {
            // No partial file is left to pass for the audio.
            file.delete();
            // This also covers a malformed URI and a target file that cannot be opened, since both
            // are IOExceptions. The message is the exception's toString.
            send(broadcast("com.galrenor.lawsofhumannature.FileDownloader.broadcast.ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            // This runs after the early returns as well, so every path releases the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent progress(Intent request, long progressBytes, long totalBytes) {
        return broadcast("com.galrenor.lawsofhumannature.FileDownloader.broadcast.PROGRESS", request)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
    }
}
