/*
 * Configures one player screen on top of Audioplayer_Activity. It names the screen's playlist
 * file, its title and its four track resource arrays, and forwards loading, expanding and the
 * current playlist to Audioplayer_PlaylistManager's static methods. It also overrides the four
 * handler factories with its own nested classes, which write the activity's info fields and
 * airPlayError and drive DIALOG_PROGRESS and DIALOG_INFO. The base showTrackInfo posts the three
 * track-info handlers to the main thread, and the base airPlay passes the AirPlay listener to the
 * connector.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen whose playlist service is Audioplayer_PlaylistManager. Its track info and
 * AirPlay steps go through its own nested classes.
 */
public class Audioplayer_1588227332_ea9dc96a6c extends Audioplayer_Activity {
    /**
     * Used as the saved playlist's name and, through the base class, as the cache name (with
     * ".cache" appended) and as the EXPAND intent's FILENAME extra.
     */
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
        // The order matters: the base createExpandIntent reads index 0 as files, 1 as titles, 2 as
        // descriptions and 3 as track types.
        return new int[] {R.array.Audioplayer_1588227332_ea9dc96a6c_files, R.array.Audioplayer_1588227332_ea9dc96a6c_titles,
                R.array.Audioplayer_1588227332_ea9dc96a6c_descriptions, R.array.Audioplayer_1588227332_ea9dc96a6c_track_types};
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent() {
        // Started last in the base onCreate; the base listens for PLAYLIST_* broadcasts under
        // getActionPrefix() to learn whether the load worked.
        return Audioplayer_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    protected Intent createExpandIntent() {
        // The base helper puts the filename and the four array ids under this extra prefix and
        // asks the service to save after expanding.
        return createExpandIntent(Audioplayer_PlaylistManager.class, "com.example.MeganTheeStallion.latestsong.PlaylistManager.");
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        // Read by the playlist receiver for any registered broadcast other than
        // PLAYLIST_NOT_LOADED; a null result makes showPlaylist return without changes.
        return Audioplayer_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Called with an empty playlist, named after this class, when the saved one could not be
        // loaded and before the EXPAND intent is started.
        Audioplayer_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected AirPlayConnector.Listener createAirPlayListener(AudioItem item) {
        // A new listener is made for each connection attempt, so it carries the track the user
        // long-pressed.
        return new AirPlayListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createNoTrackInfo(AudioItem item) {
        // Posted by showTrackInfo when artist, album and genre all read as null.
        return new NoTrackInfo(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailure() {
        // Posted when reading the metadata throws a RuntimeException.
        return new TrackInfoFailure(this);
    }

    static final class AirPlayListener implements AirPlayConnector.Listener {
      final Audioplayer_1588227332_ea9dc96a6c activity;
      final AudioItem item;

      AirPlayListener(Audioplayer_1588227332_ea9dc96a6c activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onConnected(AirPlayDevice device)
      {
        // playOnAirPlay sends item.url to the device on a background thread, so a cached copy of
        // the track is not used.
        Audioplayer_1588227332_ea9dc96a6c.playOnAirPlay(activity, item, device);
      }

      @Override
      public final void onError(String message, int code)
      {
        // Only ERROR_REFUSED and ERROR_NOT_FOUND store their message. Every other code is ignored.
        if ((code == AirPlayConnector.ERROR_REFUSED) || (code == AirPlayConnector.ERROR_NOT_FOUND))
        {
          // The base airPlay sets airPlayError to null before each connect, and showAirPlayError
          // toasts only a non-null message, so ignored codes show nothing.
          activity.airPlayError = message;
        }
      }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
      final Audioplayer_1588227332_ea9dc96a6c activity;
      final AudioItem item;

      TrackInfoCallback(Audioplayer_1588227332_ea9dc96a6c activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info)
      {
        // The progress dialog is removed before the info fields are filled. When info is null,
        // artist, album and genre become empty strings rather than null.
        activity.removeDialog(DIALOG_PROGRESS);
        // clearTrackInfo also sets trackInfoReady to false and nulls every field, so nothing from
        // the previous track survives.
        Audioplayer_1588227332_ea9dc96a6c.clearTrackInfo(activity);
        activity.infoTitle = item.title;
        if (info != null)
        {
          // A field the retriever did not find stays null here, since showTrackInfo builds a
          // TrackInfo as soon as any one of the three is present.
          activity.infoArtist = info.artist;
          activity.infoAlbum = info.album;
          activity.infoGenre = info.genre;
        }
        else
        {
          activity.infoArtist = "";
          activity.infoAlbum = "";
          activity.infoGenre = "";
        }
        activity.infoComment = "";
        // item.path is the cached file for a downloaded track and the stream URL otherwise, as
        // refreshItems sets it.
        activity.infoPath = item.path;
        // Removing the old dialog makes the next showDialog call onCreateDialog again, which reads
        // the fields just set; otherwise the previous track's dialog would reappear.
        Audioplayer_1588227332_ea9dc96a6c.removeInfoDialog(activity);
        // Every info field is set before trackInfoReady and the info dialog.
        activity.trackInfoReady = true;
        // Clearing infoReader lets the next showTrackInfo start a new reader.
        Audioplayer_1588227332_ea9dc96a6c.trackInfoRead(activity);
        activity.showDialog(DIALOG_INFO);
      }
    }

    static final class NoTrackInfo implements Runnable {
      final Audioplayer_1588227332_ea9dc96a6c activity;
      final AudioItem item;

      NoTrackInfo(Audioplayer_1588227332_ea9dc96a6c activity, AudioItem item)
      {
        this.activity = activity;
        this.item = item;
      }

      @Override
      public final void run()
      {
        activity.removeDialog(DIALOG_PROGRESS);
        Audioplayer_1588227332_ea9dc96a6c.clearTrackInfo(activity);
        // infoReader is cleared so a later info request can start a new reader.
        Audioplayer_1588227332_ea9dc96a6c.trackInfoRead(activity);
        // A fallback that has no track info: only the title and path come from the item, and all other
        // fields are empty.
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        // Dropped so that the dialog is rebuilt from the blank fields above.
        Audioplayer_1588227332_ea9dc96a6c.removeInfoDialog(activity);
        activity.trackInfoReady = true;
        activity.showDialog(DIALOG_INFO);
      }
    }

    static final class TrackInfoFailure implements Runnable {
      final Audioplayer_1588227332_ea9dc96a6c activity;

      TrackInfoFailure(Audioplayer_1588227332_ea9dc96a6c activity)
      {
        this.activity = activity;
      }

      @Override
      public final void run()
      {
        // Closes the progress dialog and shows a long Toast instead of the info dialog.
        activity.removeDialog(DIALOG_PROGRESS);
        // infoReader is not cleared here, but showTrackInfo checks isAlive, so a new read can
        // start once the failed thread has ended.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
