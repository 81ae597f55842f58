package com.renvolor.djvitaalviaakuramundur;

final class Audioplayer_1607085421_3cabff832f$18
    implements Runnable
{

    /**
     * This sets the same fields as the no-info case of the track info listener, but prepareTrackDialog
     * runs before the fields are set rather than after refreshTrackViews.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1607085421_3cabff832f.clearTrackFields(outer);
        Audioplayer_1607085421_3cabff832f.prepareTrackDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1607085421_3cabff832f.refreshTrackViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1607085421_3cabff832f outer;
    final AudioItem item;

    Audioplayer_1607085421_3cabff832f$18(Audioplayer_1607085421_3cabff832f audioplayer1_1607085421_3cabff832f, AudioItem audioitem)
    {
        super();
        outer = audioplayer1_1607085421_3cabff832f;
        item = audioitem;
    }
}
