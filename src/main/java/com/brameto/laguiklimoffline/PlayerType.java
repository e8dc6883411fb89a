/*
 * Declares the one playback mode, streaming, as an enum constant.
 */
package com.brameto.laguiklimoffline;

/**
 * How tracks are played. The ordinal is what travels in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
