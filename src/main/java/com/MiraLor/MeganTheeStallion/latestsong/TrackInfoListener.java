package com.MiraLor.MeganTheeStallion.latestsong;

/**
 * Told, on the main thread, the details read from a track.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
