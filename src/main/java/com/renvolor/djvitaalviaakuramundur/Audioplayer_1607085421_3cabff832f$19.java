package com.renvolor.djvitaalviaakuramundur;

import android.widget.Toast;

final class Audioplayer_1607085421_3cabff832f$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1607085421_3cabff832f outer;

    Audioplayer_1607085421_3cabff832f$19(Audioplayer_1607085421_3cabff832f audioplayer1)
    {
        super();
        outer = audioplayer1;
    }
}
