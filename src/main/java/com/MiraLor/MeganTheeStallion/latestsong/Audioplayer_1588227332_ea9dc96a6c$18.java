package com.MiraLor.MeganTheeStallion.latestsong;

final class Audioplayer_1588227332_ea9dc96a6c$18 implements Runnable {
  final Audioplayer_1588227332_ea9dc96a6c activity;
  final AudioItem item;

  Audioplayer_1588227332_ea9dc96a6c$18(Audioplayer_1588227332_ea9dc96a6c activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1588227332_ea9dc96a6c.access$5300(activity);
    Audioplayer_1588227332_ea9dc96a6c.access$5500(activity);
    // A fallback that has no track info: only the title and path come from the item, and all other
    // fields are empty.
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoPath = item.path;
    Audioplayer_1588227332_ea9dc96a6c.access$5100(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
