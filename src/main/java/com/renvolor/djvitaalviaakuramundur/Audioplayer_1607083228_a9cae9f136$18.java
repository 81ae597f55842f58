package com.renvolor.djvitaalviaakuramundur;

/**
 * Shows dialog 2 with only the item's title and path; every other info field is cleared.
 */
final class Audioplayer_1607083228_a9cae9f136$18
  implements Runnable
{
  final Audioplayer_1607083228_a9cae9f136 outer;
  final AudioItem item;

  Audioplayer_1607083228_a9cae9f136$18(Audioplayer_1607083228_a9cae9f136 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1607083228_a9cae9f136.clearTrackFields(this.outer);
    // Unlike the listener path, this call comes before the info fields are filled.
    Audioplayer_1607083228_a9cae9f136.prepareTrackDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1607083228_a9cae9f136.refreshTrackViews(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
