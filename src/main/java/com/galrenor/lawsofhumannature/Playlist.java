/*
 * An immutable set of album details plus a track list, with two ways to produce it.
 * PlaylistExpander collects tracks from parallel arrays and builds a Playlist. PlaylistFile turns
 * a Playlist into a JSONObject and writes it to private storage stamped with creationTimeMillis,
 * or reads such a file back for the Playlist(PlaylistFile, Context) constructor. A PlaylistFile
 * made with the no-argument constructor has no JSON until read succeeds. Both helpers keep a
 * volatile state so another thread can cancel them between steps.
 */
package com.galrenor.lawsofhumannature;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album playlist: its details and its tracks. Built by {@link PlaylistExpander} from the
 * album's resources, or from a {@link PlaylistFile} read from the app's private storage.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String album;
    public final String author;
    public final String description;
    public final String artwork;
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, String album, String author, String description,
                     String artwork, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.author = author;
        this.description = description;
        this.artwork = artwork;
        this.tracks = tracks;
    }

    // The file holds everything; the context is not needed to read it.
    Playlist(PlaylistFile file, Context context) {
        // optString returns the null fallback for a missing key. Fields that were null when
        // written, and so left out of the file, come back as null.
        this(file.json.optString("id", null), file.json.optString("title", null),
                file.json.optString("album", null), file.json.optString("author", null),
                file.json.optString("description", null), file.json.optString("artwork", null),
                readTracks(file.json.optJSONArray("tracks")));
    }

    /**
     * A missing "tracks" array gives an empty list. A track without a field gets null for it.
     */
    private static List<Track> readTracks(JSONArray array) {
        final List<Track> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject track = array.optJSONObject(i);
            result.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
        return result;
    }

    /**
     * A playlist as a JSON file in the app's private storage. The state lets another thread
     * cancel a read in progress.
     */
    public static class PlaylistFile {
        public enum FileState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * This is volatile so a cancel set on another thread is seen by the thread running read.
         */
        public volatile FileState state = FileState.STARTED;
        /**
         * This stays 0 until a read or write succeeds.
         */
        public long creationTimeMillis;
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields of the playlist are not
         * written at all.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("album", playlist.album).put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
            } catch (JSONException e) {
                // Thrown only for non-finite numbers, and a playlist holds none.
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String filename) throws IOException {
            // If the file was cancelled before starting, the file is never opened and the state
            // stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after each chunk. Returning here keeps the previous json,
                    // leaves the state CANCELLED, and still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // getLong throws when the stamp is missing, so such a file fails even though json
                // was already replaced. Files from write always carry the stamp.
                creationTimeMillis = json.getLong("creationTimeMillis");
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                // Parse errors are wrapped so callers handle a single exception type.
                // FileNotFoundException passes through unchanged.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = FileState.FINISHED;
        }

        /** Writes the playlist, stamped with the time of writing. */
        public void write(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The stamp goes into the same json object before serializing. Writing again
                // updates both the field and the file.
                creationTimeMillis = System.currentTimeMillis();
                json.put("creationTimeMillis", creationTimeMillis);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = FileState.FINISHED;
        }
    }

    /**
     * Builds a playlist from an album's track arrays. {@link #cancel()} may be called from another
     * thread while tracks are added.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { STARTED, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.STARTED;
        public String album;
        public String author;
        public String description;
        public String artwork;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The arrays are parallel: entry i of each describes track i. */
        public PlaylistExpander addTracks(String[] files, String[] titles,
                                          String[] descriptions, String[] trackTypes) {
            // The guard keeps an earlier cancel from being overwritten by RUNNING.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // titles, descriptions and trackTypes each need at least files.length entries. For
            // example, three files with two titles throws at index 2. A cancel stops the loop, but
            // tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander still builds from the tracks added so far. Its state stays
            // CANCELLED, so the caller can tell.
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            // The expander's own list is handed over, so addTracks after build also changes this
            // playlist's tracks.
            return new Playlist(id, title, album, author, description, artwork, tracks);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
