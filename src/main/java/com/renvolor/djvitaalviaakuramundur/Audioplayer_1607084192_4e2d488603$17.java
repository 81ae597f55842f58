package com.renvolor.djvitaalviaakuramundur;

final class Audioplayer_1607084192_4e2d488603$17 implements TrackInfoListener {
    final Audioplayer_1607084192_4e2d488603 owner;
    private final AudioItem item;

    Audioplayer_1607084192_4e2d488603$17(Audioplayer_1607084192_4e2d488603 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
        this.owner.removeDialog(3);
        Audioplayer_1607084192_4e2d488603.clearTrackFields(this.owner);
        this.owner.itemName = this.item.name;
        // With no track info, artist, album and genre become empty strings, never null.
        if (null != info) {
            this.owner.artist = info.artist;
            this.owner.album = info.album;
            this.owner.genre = info.genre;
        } else {
            this.owner.artist = "";
            this.owner.album = "";
            this.owner.genre = "";
        }

        this.owner.extra = "";
        this.owner.itemPath = this.item.path;
        Audioplayer_1607084192_4e2d488603.refreshTrackViews(this.owner);
        // infoReady is set before the dialog is prepared and shown.
        this.owner.infoReady = true;
        Audioplayer_1607084192_4e2d488603.prepareTrackDialog(this.owner);
        this.owner.showDialog(2);
    }
}
