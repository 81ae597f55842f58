package com.renvolor.djvitaalviaakuramundur;

/**
 * Passes the load result for this item on to the activity.
 */
final class Audioplayer_1607083228_a9cae9f136$16
  implements AudioItemLoader.LoadListener
{
  final Audioplayer_1607083228_a9cae9f136 outer;
  final AudioItem item;

  Audioplayer_1607083228_a9cae9f136$16(Audioplayer_1607083228_a9cae9f136 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1607083228_a9cae9f136.applyLoadResult(this.outer, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep the message. All other status codes are ignored.
    if ((code == -3) || (code == -1))
      this.outer.loadErrorMessage = message;
  }
}
