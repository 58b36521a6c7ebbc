package com.MiraLor.MeganTheeStallion.latestsong;

final class Audioplayer_Activity$18 implements Runnable {
    final Audioplayer_Activity audioplayer;
    final AudioItem val$item;

    Audioplayer_Activity$18(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.val$item = audioItem;
    }

    /**
     * This path has no track details, so only the item's title and path are filled and the rest
     * are blank.
     */
    @Override // java.lang.Runnable
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(this.audioplayer);
        Audioplayer_Activity.access$5500(this.audioplayer);
        this.audioplayer.infoTitle = this.val$item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoGenre = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.val$item.path;
        Audioplayer_Activity.access$5100(this.audioplayer);
        // The fields are set before the ready flag and before dialog 2 is shown.
        this.audioplayer.trackInfoReady = true;
        this.audioplayer.showDialog(2);
    }
}
