/*
 * Carries a finished request's id and its tags, or null tags after a failure, from AudioRequest's
 * task to its listener.
 */
package com.brameto.laguiklimoffline;

/**
 * What a finished AudioRequest hands to its listener. Every request that is not cancelled ends
 * with one, also after a failure, so the caller always gets to close its progress display.
 */
final class AudioResult {
    /**
     * Same id as AudioRequest.getId(). A caller matches it against the id that onError gave it
     * to tell a failed request's result from a good one.
     */
    public final String requestId;
    /**
     * null when the request failed; onError has then been called just before.
     */
    public final TrackInfo trackInfo;

    /**
     * Both fields are set once here and never change.
     */
    AudioResult(final String requestId, final TrackInfo trackInfo) {
        this.requestId = requestId;
        this.trackInfo = trackInfo;
    }
}
