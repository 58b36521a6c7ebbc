/*
 * Adapts the shared player screen to one playlist: its title, its playlist file, its four track
 * arrays and its PlaylistManager. Each override either returns a constant or passes straight
 * through to static calls on that manager class. The current playlist therefore lives with the
 * manager, not with this activity.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Intent;

/**
 * A player screen whose playlist service is Audioplayer_1588227094_0df4718c24_PlaylistManager.
 */
public class Audioplayer_1588227094_0df4718c24 extends Audioplayer_Activity {
    /**
     * The base class gets this name from getPlaylistFilename, and the load intent is built with
     * the same name, so both refer to one file.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1588227094_0df4718c24.playlist";

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1588227094_0df4718c24_activity_title;
    }

    @Override
    protected String getPlaylistFilename() {
        return PLAYLIST_FILENAME;
    }

    @Override
    protected int[] getTrackArrayIds() {
        // Array resources for this screen's tracks, listed in the order files, titles,
        // descriptions, track types.
        return new int[] {R.array.Audioplayer_1588227094_0df4718c24_files, R.array.Audioplayer_1588227094_0df4718c24_titles,
                R.array.Audioplayer_1588227094_0df4718c24_descriptions, R.array.Audioplayer_1588227094_0df4718c24_track_types};
    }

    @Override
    protected String getActionPrefix() {
        // The action prefix comes from the manager, while the expand intent below is built with a
        // literal prefix string.
        return Audioplayer_1588227094_0df4718c24_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent() {
        return Audioplayer_1588227094_0df4718c24_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    protected Intent createExpandIntent() {
        return createExpandIntent(Audioplayer_1588227094_0df4718c24_PlaylistManager.class, "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.");
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Read from the manager class, so the playlist is not tied to this activity instance.
        return Audioplayer_1588227094_0df4718c24_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588227094_0df4718c24_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
