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
        this.owner.infoTitle = this.item.title;
        // With no track info, artist, album and genre become empty strings, never null.
        if (null != info) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1607084192_4e2d488603.refreshTrackViews(this.owner);
        // showingTrackInfo is set before the dialog is prepared and shown.
        this.owner.showingTrackInfo = true;
        Audioplayer_1607084192_4e2d488603.prepareTrackDialog(this.owner);
        this.owner.showDialog(2);
    }
}
