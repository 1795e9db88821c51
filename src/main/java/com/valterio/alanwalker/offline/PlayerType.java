package com.valterio.alanwalker.offline;

/** How the audio service plays a track. */
public enum PlayerType {
    /** Plays straight from the track's URI. */
    STREAM
}
