package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Intent;

/**
 * A player screen whose playlist service is Audioplayer_PlaylistManager. Its track info and
 * AirPlay steps go through its own classes $16 to $19.
 */
public class Audioplayer_1588227332_ea9dc96a6c extends Audioplayer_Activity {
    private static final String PLAYLIST_FILENAME = "Audioplayer_1588227332_ea9dc96a6c.playlist";

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1588227332_ea9dc96a6c_activity_title;
    }

    @Override
    protected String getPlaylistFilename() {
        return PLAYLIST_FILENAME;
    }

    @Override
    protected int[] getTrackArrayIds() {
        return new int[] {R.array.Audioplayer_1588227332_ea9dc96a6c_files, R.array.Audioplayer_1588227332_ea9dc96a6c_titles,
                R.array.Audioplayer_1588227332_ea9dc96a6c_descriptions, R.array.Audioplayer_1588227332_ea9dc96a6c_track_types};
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent() {
        return Audioplayer_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    protected Intent createExpandIntent() {
        return createExpandIntent(Audioplayer_PlaylistManager.class, "com.example.MeganTheeStallion.latestsong.PlaylistManager.");
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected AirPlayConnector.Listener createAirPlayListener(AudioItem item) {
        return new Audioplayer_1588227332_ea9dc96a6c$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1588227332_ea9dc96a6c$17(this, item);
    }

    @Override
    protected Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1588227332_ea9dc96a6c$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        return new Audioplayer_1588227332_ea9dc96a6c$19(this);
    }
}
