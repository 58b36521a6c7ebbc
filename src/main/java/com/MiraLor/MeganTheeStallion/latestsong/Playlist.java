package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist of a player screen: its id, name and metadata, and its tracks in play order.
 * PlaylistExpander builds one from the screen's four string arrays; PlaylistStorage saves it as a
 * small JSON file in the app's files folder and loads it back.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description;
    public String artwork;
    public String creator;
    public String category;
    /** The tracks, in play order. */
    public final List<Track> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** One track: its file (an http URL or a local path), title, description and track type. */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Loads (PlaylistStorage()) or saves (PlaylistStorage(Playlist)) one playlist file. The file
     * holds a JSON object: id, name, the metadata, savedAt (milliseconds) and tracks, an array of
     * {file, title, description, trackType} objects.
     */
    public static class PlaylistStorage {
        public enum StorageMode { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load under way. */
        public volatile StorageMode mode = StorageMode.PENDING;
        /** When the playlist was saved: read by load, written by save. */
        public long timestamp;
        private Playlist playlist;
        private final boolean saving;

        public PlaylistStorage() {
            this.saving = false;
        }

        /** Storage that saves the given playlist, stamped with the current time. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = System.currentTimeMillis();
            this.saving = true;
        }

        /**
         * Reads the file and its saved time. A missing file throws FileNotFoundException, an
         * unreadable one IOException; a cancel leaves the mode CANCELLED and no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            start();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.append(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist pl = new Playlist(json.getString("id"), json.optString("name", null));
                pl.description = json.optString("description", null);
                pl.artwork = json.optString("artwork", null);
                pl.creator = json.optString("creator", null);
                pl.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject t = tracks.getJSONObject(i);
                    pl.tracks.add(new Track(t.optString("file", null), t.optString("title", null),
                            t.optString("description", null), t.optString("trackType", null)));
                }
                this.timestamp = json.getLong("savedAt");
                this.playlist = pl;
                finish();
            } catch (JSONException e) {
                this.mode = StorageMode.FAILED;
                throw new IOException("Corrupt playlist file " + filename, e);
            } catch (IOException e) {
                this.mode = StorageMode.FAILED;
                throw e;
            }
        }

        /** The playlist that load read, or the one given to save. */
        public Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        /** Writes the playlist with its saved time to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id).put("name", playlist.name).put("savedAt", this.timestamp);
                json.put("description", playlist.description).put("artwork", playlist.artwork);
                json.put("creator", playlist.creator).put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (Track t : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("trackType", t.trackType));
                }
                out.write(json.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (JSONException e) {
                this.mode = StorageMode.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                this.mode = StorageMode.FAILED;
                throw e;
            }
        }

        private void start() {
            if (this.mode == StorageMode.PENDING) {
                this.mode = StorageMode.RUNNING;
            }
        }

        private void finish() {
            if (this.mode == StorageMode.RUNNING) {
                this.mode = StorageMode.DONE;
            }
        }

        public boolean isPending() {
            return this.mode == StorageMode.PENDING;
        }

        public boolean isRunning() {
            return this.mode == StorageMode.RUNNING;
        }

        /** Running a load. */
        public boolean isLoading() {
            return !this.saving && isRunning();
        }

        /** Running a save. */
        public boolean isSaving() {
            return this.saving && isRunning();
        }

        public boolean isFailed() {
            return this.mode == StorageMode.FAILED;
        }

        public boolean isCancelled() {
            return this.mode == StorageMode.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the given id and name from four parallel string arrays (files,
     * titles, descriptions, track types), copying the metadata set on it.
     */
    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String creator;
        public String category;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();
        private volatile PlaylistStorage.StorageMode state = PlaylistStorage.StorageMode.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (this.state == PlaylistStorage.StorageMode.PENDING) {
                this.state = PlaylistStorage.StorageMode.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist pl = new Playlist(this.id, this.name);
            pl.description = this.description;
            pl.artwork = this.artwork;
            pl.creator = this.creator;
            pl.category = this.category;
            pl.tracks.addAll(this.tracks);
            this.state = PlaylistStorage.StorageMode.DONE;
            return pl;
        }

        public void cancel() {
            this.state = PlaylistStorage.StorageMode.CANCELLED;
        }

        public boolean isPending() {
            return this.state == PlaylistStorage.StorageMode.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistStorage.StorageMode.RUNNING;
        }

        public boolean isDone() {
            return this.state == PlaylistStorage.StorageMode.DONE;
        }

        public boolean isCancelled() {
            return this.state == PlaylistStorage.StorageMode.CANCELLED;
        }
    }
}
