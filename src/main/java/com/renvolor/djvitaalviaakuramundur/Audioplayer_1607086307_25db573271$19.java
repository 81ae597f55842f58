package com.renvolor.djvitaalviaakuramundur;

import android.widget.Toast;

final class Audioplayer_1607086307_25db573271$19 implements Runnable {
    final /*synthetic*/ Audioplayer_1607086307_25db573271 val$controller;

    Audioplayer_1607086307_25db573271$19(Audioplayer_1607086307_25db573271 audioplayer_1607086307_25db573271) {
        this.val$controller = audioplayer_1607086307_25db573271;
    }

    @Override
    public final void run() {
        val$controller.removeDialog(3);
        // Removes dialog 3 and shows a toast instead of the info dialog. Duration 1 equals
        // Toast.LENGTH_LONG.
        Toast.makeText(val$controller, R.string.unable_to_get_track_info, 1).show();
    }
}
