package com.renvolor.djvitaalviaakuramundur;

final class Audioplayer_1607084192_4e2d488603$16 implements AudioItemLoader.LoadListener {
    final Audioplayer_1607084192_4e2d488603 owner;
    private final AudioItem item;

    Audioplayer_1607084192_4e2d488603$16(Audioplayer_1607084192_4e2d488603 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1607084192_4e2d488603.applyLoadResult(this.owner, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message on the owner. Any other error code has no effect.
        if (code == -3 || code == -1) {
            this.owner.loadErrorMessage = message;
        }

    }
}
