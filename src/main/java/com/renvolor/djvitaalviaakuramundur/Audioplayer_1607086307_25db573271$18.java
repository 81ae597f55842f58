package com.renvolor.djvitaalviaakuramundur;

final class Audioplayer_1607086307_25db573271$18 implements Runnable {
    final /*synthetic*/ Audioplayer_1607086307_25db573271 val$controller;
    final /*synthetic*/ AudioItem val$item;

    Audioplayer_1607086307_25db573271$18(Audioplayer_1607086307_25db573271 audioplayer_1607086307_25db573271, AudioItem audioItem) {
        this.val$controller = audioplayer_1607086307_25db573271;
        this.val$item = audioItem;
    }

    /**
     * Same fields as a null trackinfo: title and location from the item, all others empty, then
     * dialog 2. Here prepareTrackDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        val$controller.removeDialog(3);
        Audioplayer_1607086307_25db573271.clearTrackFields(val$controller);
        Audioplayer_1607086307_25db573271.prepareTrackDialog(val$controller);
        val$controller.infoTitle = this.val$item.title;
        val$controller.infoArtist = "";
        val$controller.infoAlbum = "";
        val$controller.infoGenre = "";
        val$controller.infoComment = "";
        val$controller.infoPath = this.val$item.path;
        Audioplayer_1607086307_25db573271.refreshTrackViews(val$controller);
        val$controller.showingTrackInfo = true;
        val$controller.showDialog(2);
    }
}
