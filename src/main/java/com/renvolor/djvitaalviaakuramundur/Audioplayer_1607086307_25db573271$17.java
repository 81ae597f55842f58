package com.renvolor.djvitaalviaakuramundur;

/**
 * Fills the controller's info fields for one item and opens dialog 2, after first removing dialog
 * 3.
 */
final class Audioplayer_1607086307_25db573271$17 implements TrackInfoListener {
    final /*synthetic*/ Audioplayer_1607086307_25db573271 val$controller;
    final /*synthetic*/ AudioItem val$item;

    Audioplayer_1607086307_25db573271$17(Audioplayer_1607086307_25db573271 audioplayer_1607086307_25db573271, AudioItem audioItem) {
        this.val$controller = audioplayer_1607086307_25db573271;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        val$controller.removeDialog(3);
        Audioplayer_1607086307_25db573271.clearTrackFields(val$controller);
        val$controller.infoTitle = this.val$item.title;

        // A null trackinfo still opens the dialog, with empty artist, album and genre. Title and
        // location always come from the captured item.
        if (trackinfo != null) {
            val$controller.infoArtist = trackinfo.artist;
            val$controller.infoAlbum = trackinfo.album;
            val$controller.infoGenre = trackinfo.genre;
        } else {
            val$controller.infoArtist = "";
            val$controller.infoAlbum = "";
            val$controller.infoGenre = "";
        }

        // The comment field is always cleared, whether or not trackinfo exists.
        val$controller.infoComment = "";
        val$controller.infoPath = this.val$item.path;
        Audioplayer_1607086307_25db573271.refreshTrackViews(val$controller);
        val$controller.showingTrackInfo = true;
        Audioplayer_1607086307_25db573271.prepareTrackDialog(val$controller);
        val$controller.showDialog(2);
    }
}
