package com.brameto.laguiklimoffline;

final class Audioplayer_1594141604_4399e4f542$16 implements AudioRequest.Listener {
    final Audioplayer_1594141604_4399e4f542 audioplayer;
    final AudioItem item;

    Audioplayer_1594141604_4399e4f542$16(Audioplayer_1594141604_4399e4f542 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public void onResult(AudioResult mainThread) {
        audioplayer.handleAudioResult(this.item, mainThread);
    }

    @Override
    public void onError(String requestID, int errorCode) {
        // Only codes -3 and -1 record the failed request id; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audioplayer.failedRequestId = requestID;
        }
    }
}
