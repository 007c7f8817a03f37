/*
 * Robolectric tests drive the playlist intent service through save, load, expand and cancel
 * requests, then check three results: the local broadcasts it sends, the current playlist it
 * leaves in static state, and the status it stores in shared preferences. setUp clears the static
 * playlist fields and registers a receiver that appends every matching broadcast to got. Each
 * request is run by creating the service with an intent and calling handleIntent, then idling the
 * main looper. Only after that idle do the queued broadcasts reach got and become safe to assert
 * on.
 */
package com.galrenor.lawsofhumannature;

import static com.galrenor.lawsofhumannature.Audioplayer_1582512847_92800fef86_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for intent extra keys; each key is built by appending a name, so X + "FILENAME" is
     * the filename extra.
     */
    private static final String X = "com.galrenor.lawsofhumannature.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; it keeps filling across every run within a test, so only the
     * cancel test clears it between rounds.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        // Both playlist fields are static and outlive a single test, so they are reset to keep one
        // test's playlist from leaking into the next.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_" + b);
        }
        filter.addAction(getActionPrefix() + "broadcast.ERROR");
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(X + "FILENAME", filename);
    }

    private IntentServiceController<Audioplayer_1582512847_92800fef86_PlaylistManager> service(Intent i) {
        // create() only runs onCreate; the caller must still call handleIntent for the request to
        // be processed.
        return Robolectric.buildIntentService(Audioplayer_1582512847_92800fef86_PlaylistManager.class, i).create();
    }

    // Runs the intent and returns the last broadcast, checking it is of the given kind.
    private Intent run(Intent i, String broadcast) {
        service(i).handleIntent();
        // The local broadcast manager posts deliveries to the main looper, so without this idle
        // got would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws an index error if no broadcast arrived at all, which also fails the test.
        Intent last = got.get(got.size() - 1);
        assertEquals(getActionPrefix() + "broadcast." + broadcast, last.getAction());
        return last;
    }

    /**
     * Every metadata field is set to a distinct value so the load test can check that each one
     * survives a save and reload.
     */
    private static Playlist album() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p1", "Laws");
        e.album = "Album";
        e.author = "Author";
        e.description = "About";
        e.artwork = "art.png";
        // The four arrays are parallel, one element per track, so this playlist has exactly one
        // track.
        return e.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"d"},
                new String[]{"audio"}).build();
    }

    private void write(String filename, String json) throws Exception {
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private PlaylistStatus status() {
        return readStatus(app);
    }

    @Test
    public void saveWritesCurrentPlaylist() {
        setCurrentPlaylist(album());
        assertEquals("p.json", run(intent(ACTION_SAVE, "p.json"), "PLAYLIST_SAVED")
                .getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("p.json").length() > 0);
    }

    @Test
    public void loadBringsSavedPlaylistBackWhole() {
        setCurrentPlaylist(album());
        run(intent(ACTION_SAVE, "p.json"), "PLAYLIST_SAVED");
        // Clearing the playlist forces the following load to rebuild it from the saved file rather
        // than reuse the object in memory.
        setCurrentPlaylist(null);

        assertEquals("p1", run(createLoadIntent(app, "p.json"), "PLAYLIST_LOADED")
                .getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = getCurrentPlaylist();
        assertEquals("p1 Laws Album Author About art.png",
                String.join(" ", p.id, p.title, p.album, p.author, p.description, p.artwork));
        Playlist.Track t = p.tracks.get(0);
        assertEquals("a.mp3 A d audio", String.join(" ", t.file, t.title, t.description, t.type));
        assertEquals(1, p.tracks.size());
        // A successful load also hands the same playlist object to AudioService.
        assertEquals(p, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandAddsResourceTracksKeepsAlbumAndSaves() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p2", "Laws");
        e.album = "Album";
        e.artwork = "art.png";
        // The playlist starts with no tracks, so all three tracks checked below must come from the
        // four parallel resource arrays.
        setCurrentPlaylist(e.build());
        // Asking to save after expanding makes one request send two broadcasts, EXPANDED first and
        // SAVED last, which is why run checks for SAVED.
        Intent i = intent(ACTION_EXPAND, "x.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.album_000_files)
                .putExtra(X + "TITLES_RES_ID", R.array.album_000_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.album_000_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.album_000_track_types);
        run(i, "PLAYLIST_SAVED");
        // got.get(0) is the earlier broadcast, confirming expansion was reported before the save.
        assertEquals(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("p2", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = getCurrentPlaylist();
        assertEquals(3, p.tracks.size());
        assertEquals("Track 2", p.tracks.get(1).title);
        assertEquals("https://example.com/audio/track3.mp3", p.tracks.get(2).file);
        // Expansion adds tracks but leaves the playlist's album and artwork as they were.
        assertEquals("Album art.png", p.album + " " + p.artwork);
        assertEquals(p, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("x.json").length() > 0);
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        // A minimal file is enough because the request is cancelled before it is read.
        write("p.json", "{\"id\":\"p1\",\"creationTimeMillis\":1}");
        setCurrentPlaylist(album());
        String[] action = {ACTION_LOAD, ACTION_EXPAND};
        PlaylistStatus[] expected = {PlaylistStatus.CANCELLED_LOADING, PlaylistStatus.CANCELLED_EXPANDING};
        for (int k = 0; k < 2; k++) {
            got.clear();
            IntentServiceController<Audioplayer_1582512847_92800fef86_PlaylistManager> c =
                    service(intent(action[k], "p.json"));
            // The cancel request reaches the same service instance before the queued load or
            // expand is handled, so that work sees the cancellation.
            c.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
            c.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one broadcast arrives: the ERROR carrying the cancel status, with no LOADED
            // or EXPANDED.
            assertEquals(1, got.size());
            assertEquals(getActionPrefix() + "broadcast.ERROR", got.get(0).getAction());
            assertEquals(expected[k].name(), got.get(0).getStringExtra(X + "STATUS"));
            assertEquals(expected[k], status());
        }
    }

    @Test
    public void loadRejectsStaleMissingAndBrokenFiles() throws Exception {
        // A creation time of 1000 ms makes this file far older than the one-day default limit.
        write("old.json", "{\"id\":\"p1\",\"creationTimeMillis\":1000}");
        // No max age given: one day.
        assertEquals("STALE", run(intent(ACTION_LOAD, "old.json"), "PLAYLIST_NOT_LOADED")
                .getStringExtra(X + "STATUS"));
        assertNull(getCurrentPlaylist());
        // createLoadIntent sets no age limit.
        run(createLoadIntent(app, "old.json"), "PLAYLIST_LOADED");

        assertEquals("NOT_FOUND", run(createLoadIntent(app, "none.json"), "PLAYLIST_NOT_LOADED")
                .getStringExtra(X + "STATUS"));
        write("bad.json", "not json");
        assertEquals("ERROR_LOADING", run(createLoadIntent(app, "bad.json"), "PLAYLIST_NOT_LOADED")
                .getStringExtra(X + "STATUS"));
        // A null filename fails with a general ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", run(createLoadIntent(app, null), "ERROR")
                .getStringExtra(X + "STATUS"));
        // The stored status reflects the last failure, the null-filename load.
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveAndExpandWithoutPlaylistOrFilenameFail() {
        // Saving fails with ERROR_SAVING when there is no current playlist; the next call shows
        // the same result when no filename is given.
        assertEquals("ERROR_SAVING", run(intent(ACTION_SAVE, "p.json"), "ERROR")
                .getStringExtra(X + "STATUS"));
        setCurrentPlaylist(album());
        assertEquals("ERROR_SAVING", run(new Intent(ACTION_SAVE), "ERROR")
                .getStringExtra(X + "STATUS"));
        setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", run(new Intent(ACTION_EXPAND), "ERROR")
                .getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void statusIsReadBackFromPreferences() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] stored = {"EXPANDING", "LOADING", "SAVING", "SAVED"};
        // Each triple is isExpanding, isLoadingOrExpanding and isSavingOrExpanding. EXPANDING sets
        // all three, LOADING only the second, SAVING only the third, and SAVED none.
        String[] expected = {"true true true", "false true false", "false false true", "false false false"};
        for (int k = 0; k < stored.length; k++) {
            // The value goes straight into the preferences file that readStatus reads, under the
            // key STATUS. commit writes synchronously, so the next read sees it.
            app.getSharedPreferences(
                    "com.galrenor.lawsofhumannature.Audioplayer_1582512847_92800fef86.PlaylistManager", 0)
                    .edit().putString("STATUS", stored[k]).commit();
            assertEquals(stored[k], status().name());
            assertEquals(expected[k], isExpanding(app) + " " + isLoadingOrExpanding(app) + " "
                    + isSavingOrExpanding(app));
        }
    }
}
