package com.renvolor.djvitaalviaakuramundur;

import android.widget.Toast;

final class Audioplayer_1607084192_4e2d488603$19 implements Runnable {
    final Audioplayer_1607084192_4e2d488603 owner;

    Audioplayer_1607084192_4e2d488603$19(Audioplayer_1607084192_4e2d488603 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 2 is not shown here. The user gets only a long toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
