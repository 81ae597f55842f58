package com.renvolor.djvitaalviaakuramundur;

import android.widget.Toast;

/**
 * Drops dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1607083228_a9cae9f136$19
  implements Runnable
{
  final Audioplayer_1607083228_a9cae9f136 outer;

  Audioplayer_1607083228_a9cae9f136$19(Audioplayer_1607083228_a9cae9f136 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
