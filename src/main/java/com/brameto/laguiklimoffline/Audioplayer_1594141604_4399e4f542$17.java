package com.brameto.laguiklimoffline;

final class Audioplayer_1594141604_4399e4f542$17 implements TrackInfoListener {
    final Audioplayer_1594141604_4399e4f542 audioplayer;
    final AudioItem item;

    Audioplayer_1594141604_4399e4f542$17(Audioplayer_1594141604_4399e4f542 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fields are reset before being filled, so nothing from an
        // earlier track remains.
        audioplayer.removeDialog(3);
        audioplayer.resetTrackInfo();
        audioplayer.infoTitle = this.item.title;
        // Without track info, title and description still come from the item and the other fields
        // are blank.
        if (trackInfo != null) {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoGenre = trackInfo.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = this.item.description;
        // The fields must be set before showDialog(2) so the dialog shows this item.
        audioplayer.updateTrackInfo();
        audioplayer.trackInfoShown = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
