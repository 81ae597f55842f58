/*
 * Holds a playlist's metadata and its tracks, where index i of the four parallel arrays describes
 * one track. PlaylistLoader turns a JSON file in the app's private storage into a Playlist, or
 * writes one back. It reports progress through a volatile state that another thread may set to
 * CANCELLED. PlaylistExpander collects metadata and batches of tracks, then builds a new Playlist
 * with a fixed id and title. Its build checks that all four track arrays ended up the same length.
 */
package com.renvolor.djvitaalviaakuramundur;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A playlist: its metadata and its tracks as parallel arrays (file name or URL, title,
 * description and track type of each track).
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String year;
    public final String genre;
    public final String artwork;
    public final String tags;
    /**
     * The four track arrays are parallel: size() counts fileNames alone, so each of the other
     * three is expected to have the same length for index i to be valid in all of them.
     */
    public final String[] fileNames;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    Playlist(String id, String title, String description, String author, String year, String genre,
             String artwork, String tags, String[] fileNames, String[] titles, String[] descriptions,
             String[] trackTypes) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.year = year;
        this.genre = genre;
        this.artwork = artwork;
        this.tags = tags;
        this.fileNames = fileNames;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * The number of tracks.
     */
    public int size() {
        // Uses fileNames as the measure of track count; the loader and the expander both build the
        // four arrays with equal lengths.
        return fileNames.length;
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private storage. The file is a
     * JSON object holding the playlist's fields, its tracks and the time it was saved.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until load or save starts, LOADING or SAVING while running, then DONE or FAILED;
         * CANCELLED is set from outside and is checked by load, not by save.
         */
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the saving constructor, or replaced by a successful parse in load; save
         * dereferences it.
         */
        private Playlist playlist;

        /**
         * A loader, to load a playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException; a file that cannot
         * be parsed leaves the loader FAILED; a cancel stops the load early.
         */
        public void load(Context context, String name) throws IOException {
            // A loader cancelled before it starts never opens the file and stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            // Setting LOADING here would overwrite a CANCELLED set between the check above and
            // this line, so a cancel in that window is lost.
            state = State.LOADING;
            String text;
            try (FileInputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Stops at end of stream, when read returns -1, or as soon as another thread
                // cancels; after a cancel the bytes read so far are dropped at the check below.
                while ((count = in.read(buffer)) > 0 && state != State.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8 to match the encoding save writes with.
                text = bytes.toString(StandardCharsets.UTF_8.name());
            } catch (IOException e) {
                // Covers FileNotFoundException from openFileInput as well as read errors: the
                // state becomes FAILED and the caller still sees the exception.
                state = State.FAILED;
                throw e;
            }
            // Returns without parsing, so the state stays CANCELLED rather than becoming DONE.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // The "tracks" array, "id" and "timestamp" are required and throw JSONException
                // when absent; each per-track field and the other metadata use optString, so a
                // missing one becomes an empty string instead of a failure.
                JSONArray tracks = json.getJSONArray("tracks");
                int count = tracks.length();
                String[] fileNames = new String[count];
                String[] titles = new String[count];
                String[] descriptions = new String[count];
                String[] trackTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    fileNames[i] = track.optString("file");
                    titles[i] = track.optString("title");
                    descriptions[i] = track.optString("description");
                    trackTypes[i] = track.optString("type");
                }
                // The playlist is assigned before the timestamp is read, so a file with tracks and
                // id but no "timestamp" leaves a parsed playlist here while the state ends FAILED.
                playlist = new Playlist(json.getString("id"), json.optString("title"),
                        json.optString("description"), json.optString("author"),
                        json.optString("year"), json.optString("genre"), json.optString("artwork"),
                        json.optString("tags"), fileNames, titles, descriptions, trackTypes);
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                // Unlike save, a parse error is not rethrown; callers tell it apart from success
                // through hasFailed.
                state = State.FAILED;
            }
        }

        /**
         * The playlist read by load, or null if none was read.
         */
        public Playlist toPlaylist(Context context) {
            // Returns whatever playlist the loader holds, so on a saving loader it is the one
            // passed in, and after a failed parse it may still be the earlier value.
            return playlist;
        }

        /**
         * Writes the playlist to the named file with the time now.
         */
        public void save(Context context, String name) throws IOException {
            // Needs a playlist, given to the constructor or read by an earlier load; unlike load
            // it does not check for CANCELLED.
            state = State.SAVING;
            try {
                // Stamped before writing so the field and the saved "timestamp" agree, and a later
                // load of this file reads back the same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("year", playlist.year)
                        .put("genre", playlist.genre)
                        .put("artwork", playlist.artwork)
                        .put("tags", playlist.tags);
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    tracks.put(new JSONObject()
                            .put("file", playlist.fileNames[i])
                            .put("title", playlist.titles[i])
                            .put("description", playlist.descriptions[i])
                            .put("type", playlist.trackTypes[i]));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name with the new contents.
                try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors are wrapped so callers of save handle a single IOException type,
                // with the state already FAILED.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            // True for both directions of work, loading and saving.
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a new playlist with the same id from the metadata and tracks set on it, adding
     * tracks to those it already holds.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until the first addTracks, RUNNING while tracks are being added, DONE after a
         * successful build, CANCELLED after cancel.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Fixed at construction and copied into every playlist built; the other metadata fields
         * are public and may be set directly before build.
         */
        private final String id;
        private final String title;
        public String description;
        public String author;
        public String year;
        public String genre;
        public String artwork;
        public String tags;
        public String[] fileNames;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends the given tracks to those already set.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a cancelled expander stays CANCELLED,
            // and later calls still append.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Each array is appended on its own, so batches of unequal length leave the arrays
            // unequal and build then returns null; a null batch adds nothing to its array.
            this.fileNames = append(this.fileNames, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * The new playlist, or null when cancelled or when the track arrays differ in length.
         */
        public Playlist build() {
            // Appending null makes a fresh copy, and turns a never-set array into an empty one, so
            // the playlist does not share arrays with this expander's public fields.
            String[] files = append(fileNames, null);
            String[] trackTitles = append(titles, null);
            String[] trackDescriptions = append(descriptions, null);
            String[] types = append(trackTypes, null);
            // For example, 3 file names but only 2 titles gives 3 != 2 and no playlist; a
            // cancelled expander also returns null whatever its tracks.
            if (state == State.CANCELLED || files.length != trackTitles.length
                    || files.length != trackDescriptions.length || files.length != types.length) {
                return null;
            }
            // DONE does not block later calls, so addTracks and build may be used again to build a
            // larger playlist.
            state = State.DONE;
            return new Playlist(id, title, description, author, year, genre, artwork, tags,
                    files, trackTitles, trackDescriptions, types);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * Treats null as an empty array: first of length 2 and second of length 3 give a new array
         * of length 5 with second at indices 2 to 4.
         */
        private static String[] append(String[] first, String[] second) {
            int firstLength = first == null ? 0 : first.length;
            int secondLength = second == null ? 0 : second.length;
            String[] result = new String[firstLength + secondLength];
            if (first != null) {
                System.arraycopy(first, 0, result, 0, firstLength);
            }
            if (second != null) {
                System.arraycopy(second, 0, result, firstLength, secondLength);
            }
            return result;
        }
    }
}
