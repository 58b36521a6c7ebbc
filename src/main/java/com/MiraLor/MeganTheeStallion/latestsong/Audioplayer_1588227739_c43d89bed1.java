/*
 * Configures a second player screen on Audioplayer_Activity with its own playlist file, title and
 * track arrays, and sends loading, expanding and the current playlist to
 * Audioplayer_1588227739_c43d89bed1_PlaylistManager. It does not override the handler factories,
 * so the base class's nested handlers serve its AirPlay and track info.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Intent;

/**
 * A player screen whose playlist service is Audioplayer_1588227739_c43d89bed1_PlaylistManager.
 */
public class Audioplayer_1588227739_c43d89bed1 extends Audioplayer_Activity {
    private static final String PLAYLIST_FILENAME = "Audioplayer_1588227739_c43d89bed1.playlist";

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1588227739_c43d89bed1_activity_title;
    }

    @Override
    protected String getPlaylistFilename() {
        return PLAYLIST_FILENAME;
    }

    @Override
    protected int[] getTrackArrayIds() {
        // Must stay in the order createExpandIntent reads: files, titles, descriptions, track
        // types.
        return new int[] {R.array.Audioplayer_1588227739_c43d89bed1_files, R.array.Audioplayer_1588227739_c43d89bed1_titles,
                R.array.Audioplayer_1588227739_c43d89bed1_descriptions, R.array.Audioplayer_1588227739_c43d89bed1_track_types};
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1588227739_c43d89bed1_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent() {
        // This manager names its factory buildLoadIntent; the intent is started from the base
        // onCreate.
        return Audioplayer_1588227739_c43d89bed1_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    protected Intent createExpandIntent() {
        // The base helper builds the EXPAND intent with the extras under this prefix and the save
        // flag set.
        return createExpandIntent(Audioplayer_1588227739_c43d89bed1_PlaylistManager.class, "com.MiraLor.MeganTheeStallion.latestsong.PlaylistManager.");
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1588227739_c43d89bed1_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588227739_c43d89bed1_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
