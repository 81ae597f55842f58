package com.renvolor.djvitaalviaakuramundur;

/**
 * Fills the activity's info fields from the looked-up track info and then shows dialog 2.
 */
final class Audioplayer_1607083228_a9cae9f136$17
  implements TrackInfoListener
{
  final Audioplayer_1607083228_a9cae9f136 outer;
  final AudioItem item;

  Audioplayer_1607083228_a9cae9f136$17(Audioplayer_1607083228_a9cae9f136 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    Audioplayer_1607083228_a9cae9f136.clearTrackFields(this.outer);
    this.outer.infoTitle = this.item.title;
    // With no track info, artist, album and genre become empty strings rather than keeping values
    // from a previous track.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1607083228_a9cae9f136.refreshTrackViews(this.outer);
    // The fields and flag are set before showDialog, so the dialog reads this track's values.
    this.outer.showingTrackInfo = true;
    Audioplayer_1607083228_a9cae9f136.prepareTrackDialog(this.outer);
    this.outer.showDialog(2);
  }
}
