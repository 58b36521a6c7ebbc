package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. The playlist services tell it about every playlist they load or
 * expand, so the playlist it plays stays in step with theirs.
 */
public class AudioService extends Service {
    /** The playlist being played, or null. */
    static Playlist playlist = null;

    /** A freshly loaded playlist replaces the one being played when their ids match. */
    static void onPlaylistLoaded(Playlist loaded) {
        keepInStep(loaded);
    }

    /** The playlist as it was before an expand replaces the one being played when their ids match. */
    static void onPlaylistExpanded(Playlist original) {
        keepInStep(original);
    }

    private static void keepInStep(Playlist pl) {
        if (pl != null && playlist != null && pl.id != null && pl.id.equals(playlist.id)) {
            playlist = pl;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
