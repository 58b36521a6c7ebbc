package com.MiraLor.MeganTheeStallion.latestsong;

import android.widget.Toast;

final class Audioplayer_1588227332_ea9dc96a6c$19 implements Runnable {
  final Audioplayer_1588227332_ea9dc96a6c activity;

  Audioplayer_1588227332_ea9dc96a6c$19(Audioplayer_1588227332_ea9dc96a6c activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a Toast with length 1, which is Toast.LENGTH_LONG, instead of the
    // info dialog.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
