package com.MiraLor.MeganTheeStallion.latestsong;

final class Audioplayer_1588227332_ea9dc96a6c$16 implements AirPlayConnector.Listener {
  final Audioplayer_1588227332_ea9dc96a6c activity;
  final AudioItem item;

  Audioplayer_1588227332_ea9dc96a6c$16(Audioplayer_1588227332_ea9dc96a6c activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onConnected(AirPlayDevice trackData)
  {
    Audioplayer_1588227332_ea9dc96a6c.access$3300(activity, item, trackData);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store their message. Every other code is ignored.
    if ((code == -3) || (code == -1))
    {
      activity.airPlayError = message;
    }
  }
}
