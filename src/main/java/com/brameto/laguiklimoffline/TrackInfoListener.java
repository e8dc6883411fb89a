/*
 * A single abstract method, so a lambda can implement it.
 */
package com.brameto.laguiklimoffline;

/**
 * Receives the tags of a track for the info dialog. trackInfo is null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
