package com.renvolor.djvitaalviaakuramundur;

final class Audioplayer_1607085421_3cabff832f$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1607085421_3cabff832f.clearTrackFields(outer);
        outer.infoTitle = item.title;
        // Without track info, artist, album and year are blanked so that values from a previously
        // shown track do not remain.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is always cleared, even when track info is present.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1607085421_3cabff832f.refreshTrackViews(outer);
        // This flag is set before showDialog(2) so the dialog can see it.
        outer.showingTrackInfo = true;
        Audioplayer_1607085421_3cabff832f.prepareTrackDialog(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1607085421_3cabff832f outer;
    final AudioItem item;

    Audioplayer_1607085421_3cabff832f$17(Audioplayer_1607085421_3cabff832f audioplayer1_1607085421_3cabff832f, AudioItem audioitem)
    {
        super();
        outer = audioplayer1_1607085421_3cabff832f;
        item = audioitem;
    }
}
