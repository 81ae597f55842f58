package com.renvolor.djvitaalviaakuramundur;

final class Audioplayer_1607084192_4e2d488603$18 implements Runnable {
    final Audioplayer_1607084192_4e2d488603 owner;
    private final AudioItem item;

    Audioplayer_1607084192_4e2d488603$18(Audioplayer_1607084192_4e2d488603 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the path without track info: the same fields as the info listener are set, with
        // all metadata empty.
        this.owner.removeDialog(3);
        Audioplayer_1607084192_4e2d488603.clearTrackFields(this.owner);
        // Unlike the info listener, the dialog is prepared before the item name and path are
        // filled in.
        Audioplayer_1607084192_4e2d488603.prepareTrackDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1607084192_4e2d488603.refreshTrackViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
