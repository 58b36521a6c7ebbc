package com.MiraLor.MeganTheeStallion.latestsong;

final class Audioplayer_Activity$17 implements TrackInfoListener {
    final Audioplayer_Activity audioplayer;
    final AudioItem val$item;

    Audioplayer_Activity$17(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed whether or not track details came back.
        this.audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(this.audioplayer);
        this.audioplayer.infoTitle = this.val$item.title;
        // A null track leaves artist, album and genre blank, while title and path still come from
        // the item.
        if (track != null) {
            this.audioplayer.infoArtist = track.artist;
            this.audioplayer.infoAlbum = track.album;
            this.audioplayer.infoGenre = track.genre;
        } else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoGenre = "";
        }
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.val$item.path;
        Audioplayer_Activity.access$5100(this.audioplayer);
        // All info fields are assigned before trackInfoReady becomes true and before dialog 2 is
        // shown.
        this.audioplayer.trackInfoReady = true;
        Audioplayer_Activity.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
