package com.renvolor.djvitaalviaakuramundur;

/**
 * Load callback tied to one controller and one item, both fixed at construction.
 */
final class Audioplayer_1607086307_25db573271$16 implements AudioItemLoader.LoadListener {
    final /*synthetic*/ Audioplayer_1607086307_25db573271 val$controller;
    final /*synthetic*/ AudioItem val$item;

    Audioplayer_1607086307_25db573271$16(Audioplayer_1607086307_25db573271 audioplayer_1607086307_25db573271, AudioItem audioItem) {
        this.val$controller = audioplayer_1607086307_25db573271;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        // Hands over the item captured at construction together with the result.
        Audioplayer_1607086307_25db573271.applyLoadResult(this.val$controller, this.val$item, loadresult);
    }

    @Override
    public final void onStatus(String mediaid, int reason) {
        // Only codes -3 and -1 record the media id
        if (reason == -3 || reason == -1) {
            val$controller.loadErrorMessage = mediaid;
        }
    }
}
