/*
 * Models a playlist and the two ways one comes to be. PlaylistExpander collects tracks from
 * parallel arrays and fetches remote .m3u or .pls entries when expand() runs; build() then copies
 * them into a new Playlist. PlaylistLoader writes a Playlist to a JSON file in the app's private
 * files and reads one back through load() and then createPlaylist(). Both helpers keep volatile
 * flags, so another thread can poll whether they have started or are running, and can ask them to
 * stop.
 */
package com.mivorio.dev546104.app987706;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** An ordered list of tracks with a current index, its play modes and the asset folder of its tracks. */
public class Playlist {
    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * next() takes a reason but moves the same way for every one.
     */
    enum AdvanceReason {MANUAL}

    enum ExpandMode {AUTOMATIC}

    /** The owning screen's class name: the same logical playlist has the same id. */
    String id;
    String name;
    /** Asset sub-folder the asset tracks are opened from. */
    String folder;
    String title;
    String description;
    String[] types;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader.save, so a loaded list always starts Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only the nested builders fill this directly; the class has no add or remove methods.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track, and getCurrentItem() then gives null; setCurrentIndex() stores
     * any value, so an out-of-range index also reads as no track.
     */
    private int currentIndex = -1;

    /** True when the track types hold a remote playlist, which only the playlist manager can expand. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (parseType(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before the screens compare their list with the service's; nothing to prepare. */
    static void verify() {
    }

    int size() {
        return items.size();
    }

    /**
     * Matches on id alone, so two lists for the same screen match even with different tracks; a
     * null id never matches, not even itself.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when other holds the same tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    void shuffle() {
        // The current track is found again by List.indexOf after the shuffle; with no current
        // track the index stays where it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves to the previous track, from the first to the last. */
    void previous() {
        // With size 4, index 2 goes to 1, and 0 or -1 goes to 3. An empty list keeps its index.
        if (size() > 0) {
            currentIndex = currentIndex <= 0 ? size() - 1 : currentIndex - 1;
        }
    }

    /** Moves to the next track, from the last to the first. */
    void next(AdvanceReason reason) {
        // With size 4, -1 goes to 0 and 3 wraps to 0. Repeat and shuffle modes are not consulted
        // here, and an empty list keeps its index.
        if (size() > 0) {
            currentIndex = (currentIndex + 1) % size();
        }
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        // A stored index past the end is never current, even when it equals currentIndex.
        return index == currentIndex && isValidIndex(index);
    }

    AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        // The first match wins when the same track is listed twice.
        for (int i = 0; i < size(); i++) {
            if (AudioItem.areSame(item, items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // A null uri never matches, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    static AudioItem.Type parseType(String type) {
        // Surrounding spaces and case are ignored, so " playlist " gives PLAYLIST; a name that is
        // no constant throws IllegalArgumentException from valueOf.
        return type == null ? null : AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /**
     * Builds a playlist from the four parallel track arrays. On the playlist manager's worker
     * thread, expand also fetches each remote playlist entry and adds its tracks.
     */
    static class PlaylistExpander {
        /** Storage key and asset folder of the built list, e.g. "Audio545850/playlist_0". */
        String path;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String title;
        String description;
        String[] types;

        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because the worker sets started and running while other threads
         * read them, and cancel() writes cancelled from outside while add() reads it.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * The context is not kept, and id and name stay null, so build() falls back to
         * ownerClassName and path.
         */
        PlaylistExpander(Context context) {
        }

        /** Expands a copy of an existing list: name is its asset folder. */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.path = name;
        }

        /**
         * Adds the entries as they are, with remote playlists kept as single tracks, and leaves
         * isPending() true because started is not set.
         */
        PlaylistExpander fromResources(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            // All four arrays are read at the files array's index, so titles, descriptions and
            // types must be at least as long as files.
            add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descs),
                    res.getStringArray(types), false);
            return this;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            // Both flags go up before any fetch, so a poller sees the work begin; running drops in
            // finally even when add() throws.
            started = true;
            running = true;
            try {
                // These tracks are appended after any that fromResources already added.
                add(files, titles, descs, types, true);
            } finally {
                running = false;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descs, String[] types, boolean fetch) {
            // A cancel stops the loop before the next entry, and the tracks added so far stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = parseType(types[i]);
                // Only during expand() is a PLAYLIST entry replaced by the tracks it lists, and
                // its own title and description are dropped.
                if (fetch && type == AudioItem.Type.PLAYLIST) {
                    try {
                        items.addAll(fetchTracks(files[i]));
                    } catch (IOException e) {
                        // A playlist that cannot be fetched is left out.
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descs[i], type));
                }
            }
        }

        /** Reads a remote .m3u or .pls playlist; each entry becomes a FILE track. */
        private List<AudioItem> fetchTracks(String url) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // Connecting and reading each time out after 10 s, which ends the fetch with an
            // IOException that add() swallows.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String extinf = null;
                boolean pls = false;
                List<String> plsNumbers = new ArrayList<String>();
                String line;
                // The line is read before the cancel check; a cancel keeps the tracks found so far
                // and returns them.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    String lower = line.toLowerCase(Locale.US);
                    int eq = line.indexOf('=');
                    // Once a [playlist] header is seen, the rest is read as PLS and plain lines
                    // are ignored.
                    if (lower.equals("[playlist]")) {
                        pls = true;
                    } else if (pls && lower.startsWith("file") && eq > 4) {
                        String uri = line.substring(eq + 1).trim();
                        plsNumbers.add(line.substring(4, eq));
                        tracks.add(new AudioItem(uri, uri, null, AudioItem.Type.FILE));
                    } else if (pls && lower.startsWith("title") && eq > 5) {
                        // "Title12=Song" looks up number "12"; a Title line with no earlier
                        // matching File line is dropped.
                        int n = plsNumbers.indexOf(line.substring(5, eq));
                        if (n >= 0) {
                            tracks.get(n).title = line.substring(eq + 1).trim();
                        }
                    } else if (lower.startsWith("#extinf:")) {
                        // "#EXTINF:180,Artist - Song" keeps "Artist - Song" for the next uri line;
                        // a line without a comma clears it.
                        int comma = line.indexOf(',');
                        extinf = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        // The uri is its own title when no #EXTINF text came before it, and extinf
                        // is reset so it names only one line.
                        tracks.add(new AudioItem(line, extinf != null && extinf.length() > 0 ? extinf : line, null,
                                AudioItem.Type.FILE));
                        extinf = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // A copy of an existing list keeps that list's id and name; a list built from
            // resources takes the owner class name and the path.
            playlist.id = id != null ? id : ownerClassName;
            playlist.name = name != null ? name : path;
            playlist.folder = path;
            playlist.title = title;
            playlist.description = description;
            playlist.types = types;
            // The items go into the new list's own ArrayList, so tracks added to this builder
            // later do not reach it.
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The shuffle runs while currentIndex is still -1, so the index stays -1.
                playlist.shuffle();
            }
            return playlist;
        }

        boolean isPending() {
            // Only expand() sets started, so a builder used only with fromResources stays pending.
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /** Reads a playlist from, or writes it to, a JSON file in the app's files directory. */
    static class PlaylistLoader {
        enum CancelMode {CANCELLED}

        /**
         * Set from another thread; load() checks it between reads.
         */
        volatile CancelMode cancelMode;
        /** Modification time of the loaded file, in ms. */
        long lastModified;

        private Playlist playlist;
        private JSONObject json;
        /**
         * Set only when the bytes are not valid JSON, and load() then returns normally.
         */
        private boolean failed;
        private volatile boolean started;
        private volatile boolean running;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. Unreadable content fails. */
        void load(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                // Read before the file is opened: a missing file gives 0 here and then
                // FileNotFoundException from openFileInput.
                lastModified = context.getFileStreamPath(filename).lastModified();
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel leaves json null, so createPlaylist() returns null instead of a partial
                // list.
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        Playlist createPlaylist(Context context) {
            // Null when nothing was loaded, when the read was cancelled or when the JSON was bad.
            if (json == null) {
                return null;
            }
            Playlist p = new Playlist();
            // Missing keys give null fields. The two modes default to SEQUENTIAL and OFF, and a
            // stored mode name that is no constant throws from valueOf.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            JSONArray types = json.optJSONArray("types");
            if (types != null) {
                p.types = new String[types.length()];
                for (int i = 0; i < types.length(); i++) {
                    p.types[i] = types.optString(i);
                }
            }
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), t.has("type") ? parseType(t.optString("type")) : null);
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            // Taken as stored; an index outside the tracks only makes getCurrentItem() return
            // null.
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }

        /**
         * Needs the loader built with a playlist. Writes the same keys that createPlaylist()
         * reads, and leaves out playbackState.
         */
        void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject out = new JSONObject();
                // In org.json, putting a null value removes the key, so a null field is left out
                // and reads back as null.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                if (playlist.types != null) {
                    out.put("types", new JSONArray(Arrays.asList(playlist.types)));
                }
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    if (item.type != null) {
                        t.put("type", item.type.name());
                    }
                    tracks.put(t);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                // Wrapped so that callers catch only IOException.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        boolean isCancelled() {
            // Only the CANCELLED value counts, so a null mode means not cancelled.
            return cancelMode == CancelMode.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
