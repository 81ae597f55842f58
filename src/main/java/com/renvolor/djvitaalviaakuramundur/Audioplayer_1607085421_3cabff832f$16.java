package com.renvolor.djvitaalviaakuramundur;

/**
 * Keeps the player and the item so the load result can be passed back together with that item.
 */
final class Audioplayer_1607085421_3cabff832f$16
    implements AudioItemLoader.LoadListener
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Audioplayer_1607085421_3cabff832f.applyLoadResult(outer, item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        String error = s;
        // Only codes -3 and -1 are recorded. Other codes leave the previous loadErrorMessage unchanged.
        if(i == -3 || i == -1)
            outer.loadErrorMessage = error;
    }

    final Audioplayer_1607085421_3cabff832f outer;
    final AudioItem item;

    Audioplayer_1607085421_3cabff832f$16(Audioplayer_1607085421_3cabff832f audioplayer1_1607085421_3cabff832f, AudioItem audioitem)
    {
        super();
        outer = audioplayer1_1607085421_3cabff832f;
        item = audioitem;
    }
}
