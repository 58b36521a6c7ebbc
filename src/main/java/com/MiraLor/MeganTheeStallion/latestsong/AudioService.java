package com.MiraLor.MeganTheeStallion.latestsong;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's playback service. The playlist services tell it about every playlist they load or
 * expand, so the playlist it plays stays in step with theirs. It plays the tracks of a playlist
 * with MediaPlayer, each from the path a screen gives (the cached file or the URL), and the next
 * track follows when one ends. Each change is broadcast locally as BROADCAST_STATE.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.MiraLor.MeganTheeStallion.latestsong.AudioService.action.PLAY";
    static final String ACTION_PAUSE = "com.MiraLor.MeganTheeStallion.latestsong.AudioService.action.PAUSE";
    static final String ACTION_RESUME = "com.MiraLor.MeganTheeStallion.latestsong.AudioService.action.RESUME";
    static final String BROADCAST_STATE = "com.MiraLor.MeganTheeStallion.latestsong.AudioService.broadcast.STATE";
    static final String EXTRA_PATHS = "com.MiraLor.MeganTheeStallion.latestsong.AudioService.extra.PATHS";
    static final String EXTRA_INDEX = "com.MiraLor.MeganTheeStallion.latestsong.AudioService.extra.INDEX";
    static final String EXTRA_PLAYING = "com.MiraLor.MeganTheeStallion.latestsong.AudioService.extra.PLAYING";

    private MediaPlayer player;
    private String[] paths = new String[0];
    private int index = -1;

    /** The playlist being played, or null. */
    static Playlist playlist = null;

    /** A freshly loaded playlist replaces the one being played when their ids match. */
    static void onPlaylistLoaded(Playlist loaded) {
        keepInStep(loaded);
    }

    /** An expanded playlist replaces the one being played when their ids match. */
    static void onPlaylistExpanded(Playlist expanded) {
        keepInStep(expanded);
    }

    private static void keepInStep(Playlist pl) {
        if (pl != null && playlist != null && pl.id != null && pl.id.equals(playlist.id)) {
            playlist = pl;
        }
    }

    /** Plays paths[index] of the playlist, then the tracks after it. */
    static void play(Context context, Playlist pl, String[] paths, int index) {
        playlist = pl;
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_PATHS, paths).putExtra(EXTRA_INDEX, index));
    }

    /** Sends ACTION_PAUSE or ACTION_RESUME. */
    static void send(Context context, String action) {
        context.startService(new Intent(action, null, context, AudioService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            paths = intent.getStringArrayExtra(EXTRA_PATHS);
            playTrack(intent.getIntExtra(EXTRA_INDEX, 0));
        } else if (ACTION_PAUSE.equals(action) && player != null && player.isPlaying()) {
            player.pause();
            broadcastState(false);
        } else if (ACTION_RESUME.equals(action) && player != null && index >= 0 && !player.isPlaying()) {
            player.start();
            broadcastState(true);
        }
        return START_NOT_STICKY;
    }

    private void playTrack(int i) {
        index = i;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        player.reset();
        try {
            player.setDataSource(paths[i]);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastState(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        broadcastState(true);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (paths != null && index + 1 < paths.length) {
            playTrack(index + 1);
        } else {
            broadcastState(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastState(false);
        return true;
    }

    private void broadcastState(boolean playing) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE)
                .putExtra(EXTRA_INDEX, index).putExtra(EXTRA_PLAYING, playing));
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
