package com.brameto.laguiklimoffline;

final class Audioplayer_1594141604_4399e4f542$18 implements Runnable {
    final Audioplayer_1594141604_4399e4f542 audioplayer;
    final AudioItem item;

    Audioplayer_1594141604_4399e4f542$18(Audioplayer_1594141604_4399e4f542 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public void run() {
        // Same display as the TrackInfoListener path but without any lookup, so artist, album,
        // genre and comment are always blank.
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.prepareTrackInfoDialog();
        audioplayer.infoTitle = this.item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = this.item.description;
        audioplayer.updateTrackInfo();
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }
}
