package com.brameto.laguiklimoffline;

import android.widget.Toast;

final class Audioplayer_1594141604_4399e4f542$19 implements Runnable {
    final Audioplayer_1594141604_4399e4f542 audioplayer;

    Audioplayer_1594141604_4399e4f542$19(Audioplayer_1594141604_4399e4f542 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public void run() {
        // Toast needs a thread with a Looper, so this Runnable must run on one.
        audioplayer.removeDialog(3);
        Toast.makeText(
                audioplayer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
