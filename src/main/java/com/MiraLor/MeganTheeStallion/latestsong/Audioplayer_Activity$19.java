package com.MiraLor.MeganTheeStallion.latestsong;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
    final Audioplayer_Activity audioplayer;

    Audioplayer_Activity$19(Audioplayer_Activity audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dialog 3 is removed first, so it does not stay up behind the toast.
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
