/*
 * A single-method callback that hands a track's tags to a caller.
 */
package com.valterio.alanwalker.offline;

/**
 * Receives a track's tags; the info is null when none were found.
 */
public interface TrackInfoListener {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
