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
     * dialog 2. Here access$5500 runs before the fields are set.
     */
    @Override
    public final void run() {
        val$controller.removeDialog(3);
        Audioplayer_1607086307_25db573271.access$5300(val$controller);
        Audioplayer_1607086307_25db573271.access$5500(val$controller);
        val$controller.infoTitle = this.val$item.title;
        val$controller.infoArtist = "";
        val$controller.infoAlbum = "";
        val$controller.infoGenre = "";
        val$controller.infoComment = "";
        val$controller.infoLocation = this.val$item.location;
        Audioplayer_1607086307_25db573271.access$5100(val$controller);
        val$controller.showTrackInfo = true;
        val$controller.showDialog(2);
    }
}
