package com.MiraLor.MeganTheeStallion.latestsong;

final class Audioplayer_1588227332_ea9dc96a6c$17 implements TrackInfoListener {
  final Audioplayer_1588227332_ea9dc96a6c activity;
  final AudioItem item;

  Audioplayer_1588227332_ea9dc96a6c$17(Audioplayer_1588227332_ea9dc96a6c activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the info fields are filled. When info is null, artist, album and
    // genre become empty strings rather than null.
    activity.removeDialog(3);
    Audioplayer_1588227332_ea9dc96a6c.access$5300(activity);
    activity.infoTitle = item.title;
    if (info != null)
    {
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
    activity.infoPath = item.path;
    Audioplayer_1588227332_ea9dc96a6c.access$5100(activity);
    // Every info field is set before trackInfoReady and showDialog(2).
    activity.trackInfoReady = true;
    Audioplayer_1588227332_ea9dc96a6c.access$5500(activity);
    activity.showDialog(2);
  }
}
