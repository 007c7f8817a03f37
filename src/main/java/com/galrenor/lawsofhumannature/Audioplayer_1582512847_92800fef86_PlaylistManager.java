/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast within the app. Each step records a PlaylistStatus
 * through setStatus, which keeps it in a volatile field and in private shared preferences. Other
 * components can therefore ask readStatus, isExpanding and the like what the service is doing. A
 * loaded or expanded playlist becomes the static current playlist, which later expand and save
 * intents work from, so a load or setCurrentPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread and flag the running file operation or expander.
 */
package com.galrenor.lawsofhumannature;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582512847_92800fef86_PlaylistManager extends IntentService {
    // Broadcast actions and category:
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancellation; its status extra tells a missing
     * file (NOT_FOUND) from a stale one (STALE) or a read error.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * A receiver's IntentFilter must list this category as well as the action, because every
     * category on a broadcast intent has to be matched.
     */
    private static final String CATEGORY_BROADCAST = Intent.CATEGORY_DEFAULT;

    // IntentService can perform only one operation at a time:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written from onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;

    // Results are broadcast locally within the app:
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The most recently loaded or expanded playlist:
    private static Playlist currentPlaylist;

    // The file operation and the expansion in progress, kept so that they can be cancelled:
    private volatile Playlist.PlaylistFile pendingFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1582512847_92800fef86_PlaylistManager() {
        super("Audioplayer_1582512847_92800fef86_PlaylistManager");
    }

    /**
     * Calling a method lets the broadcast constants declared above use the prefix; reading a field
     * declared later by its simple name in their initialisers would not compile.
     */
    public static String getActionPrefix() {
        return "com.galrenor.lawsofhumannature.Audioplayer_1582512847_92800fef86.PlaylistManager.";
    }

    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * This preferences file holds only the status under STATUS_PREF; MODE_PRIVATE limits it to
     * this app.
     */
    private static final String PREFS_NAME =
            "com.galrenor.lawsofhumannature.Audioplayer_1582512847_92800fef86.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    private static final String EXTRA_FILENAME = "com.galrenor.lawsofhumannature.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galrenor.lawsofhumannature.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galrenor.lawsofhumannature.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrenor.lawsofhumannature.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrenor.lawsofhumannature.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrenor.lawsofhumannature.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galrenor.lawsofhumannature.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galrenor.lawsofhumannature.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.galrenor.lawsofhumannature.PlaylistManager.extra.STATUS";

    /**
     * Insert a playlist load intent into the playlist manager's queue.
     *
     * @param context  the caller's context.
     * @param filename a file to load (not optional; no file means no load).
     * @return an intent ready to be started with {@link
     * android.content.Context#startService(Intent)}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582512847_92800fef86_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age
        // loads; without this extra, onHandleIntent would apply one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the read was not cancelled, did not end FAILED and the file is
     * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or as
     * the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        pendingFile = new Playlist.PlaylistFile();
        if (pendingFile != null) {
            try {
                // Taken before the read, so the time the read takes does not count toward the
                // file's age.
                final long nowMillisecsSinceEpoch = System.currentTimeMillis();
                pendingFile.read(this, filename);
                if (!pendingFile.isCancelled() &&
                        pendingFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    final long fileCreationTimeMillisecsSinceEpoch = pendingFile.creationTimeMillis;
                    long fileAgeMillisecs =
                            nowMillisecsSinceEpoch - fileCreationTimeMillisecsSinceEpoch;
                    // Example: now 10,000 ms and creation 4,000 ms give an age of 6,000; with a
                    // max of 5,000 the file is STALE, and with 0 or less it loads anyway. A
                    // negative age also counts as STALE when a limit is set.
                    if (maxAgeMillisecs <= 0 ||
                            !(fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        result = new Playlist(pendingFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so this catch must stay ahead of the
                // next one or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Goes through shared preferences rather than the service instance, so it works from any
     * component and after the service has stopped; it returns UNKNOWN when nothing is stored. The
     * stored text must be a PlaylistStatus constant name, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            // Preference is stored in string format, so retrieve it:
            final String pref =
                    prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // And now convert the string back to the enum:
            result = PlaylistStatus.valueOf(pref);
        }
        return result;
    }

    /**
     * Installs the playlist that EXPAND and SAVE intents act on; the field is static, so every
     * service instance in the process shares it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status on every call. For example, after a finished save the
     * stored SAVED makes isSavingOrExpanding return false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus readStatus = readStatus(context);
        return (readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent sends anything; IntentService only delivers intents
        // after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a started or running load is flagged cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && pendingFile != null &&
                (pendingFile.state == Playlist.PlaylistFile.FileState.STARTED ||
                        pendingFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            // Flag up that the file-load was cancelled:
            pendingFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // Finished expanders are not touched; only a started or running one is cancelled.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED ||
                expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the read so that isLoadingOrExpanding reports true while it runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A null or empty name skips the read and is reported as ERROR_LOADING with no
                // playlist ID.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked first, so a cancel during the read is reported as
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (pendingFile != null && pendingFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(CATEGORY_BROADCAST);
                        // Whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        // Broadcast to other activities that the playlist has now been loaded:
                        final Intent broadcastIntent = new Intent();
                        // Set the action and category:
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(CATEGORY_BROADCAST);
                        // Installed before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist; the broadcast itself carries
                        // only the filename and ID.
                        currentPlaylist = playlist;
                        // Add an extra so that our recipient knows what to expect:
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Now at last broadcast what we've found:
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else { // error case:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever currentPlaylist holds; if it is null, the result
                // is ERROR_EXPANDING with neither filename nor ID.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String transientPlaylistId = playlist.id;
                    // Resource IDs of the string arrays the playlist is expanded from:
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // stops the expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Reported: the checks below would report it again as ERROR_EXPANDING.
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's ID and title and copies
                            // its album, author, description and artwork; build() then returns a
                            // new playlist with the tracks from the four string arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                expander.album = playlist.album;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;

                                expandedPlaylist =
                                        expander.addTracks(filenames, titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // As in the load path, cancellation wins over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, transientPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Order matters: the stored status becomes EXPANDED, AudioService is told,
                        // currentPlaylist is replaced and the broadcast is sent, and only then
                        // does the optional save move status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast to other activities that the album playlist has now
                            // been expanded:
                            final Intent broadcastIntent = new Intent();
                            // Set the action and category:
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(CATEGORY_BROADCAST);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the next queued intent waits
                            // until the file is written.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // error case:
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, transientPlaylistId);
                    }
                } else { // error case:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // We don't here have a filename to send the broadcast receiver or
                    // a playlist ID:
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or an empty or missing
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pendingFile != null) {
                    pendingFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes to super below and is queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        // Let onHandleIntent() deal with any other intents:
        return super.onStartCommand(intent, flags, startId);
    }

    // Writes the playlist to the given file:
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name skips the write and falls through to the
        // ERROR_SAVING broadcast.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces pendingFile with the save's file object; onDestroy leaves it alone while
            // the status is SAVING.
            pendingFile = new Playlist.PlaylistFile(playlist);
            if (pendingFile != null) {
                try {
                    pendingFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Now we can tell the sender that the playlist has been saved:
                    broadcastPlaylistSaved(filename);
                    // Returning skips the error reporting below; an IOException from write falls
                    // through to it.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Otherwise we have an error condition:
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    // Records the status in memory and in the shared preferences:
    private void setStatus(PlaylistStatus newStatus) {
        // The field supplies the status extra in broadcasts; the preference supplies readStatus in
        // other components.
        status = newStatus;
        writeStatusPref(STATUS_PREF, newStatus);
    }

    private void writeStatusPref(String prefKey, PlaylistStatus value) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name so that valueOf() can convert it back:
                editor.putString(prefKey, value.name());
                // commit() blocks until the write finishes, which suits this path because
                // setStatus is only reached from onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        // Set the action and category:
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(CATEGORY_BROADCAST);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Now broadcast what we've found:
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each error broadcast carries the current status name, so receivers can tell load, expand,
     * save and cancel failures apart; the filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String transientPlaylistId) {
        final Intent broadcastIntent = new Intent();
        // Set the action and category:
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(CATEGORY_BROADCAST);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (transientPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, transientPlaylistId);
        }

        // Now broadcast what we've found:
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
