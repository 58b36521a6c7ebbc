package com.MiraLor.MeganTheeStallion.latestsong;

final class Audioplayer_Activity$16 implements AirPlayConnector.Listener {
    final Audioplayer_Activity audioplayer;
    final AudioItem val$item;

    Audioplayer_Activity$16(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.val$item = audioItem;
    }

    @Override
    public final void onConnected(AirPlayDevice airPlay) {
        // The item captured when the listener was created is passed along together with the
        // connected device.
        Audioplayer_Activity.access$3300(this.audioplayer, this.val$item, airPlay);
    }

    @Override
    public final void onError(String message, int errorType) {
        // Only error types -3 and -1 keep the message; all other types are ignored.
        if (errorType == -3 || errorType == -1) {
            this.audioplayer.airPlayError = message;
        }
    }
}
