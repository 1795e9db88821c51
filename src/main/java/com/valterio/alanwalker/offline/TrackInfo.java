/*
 * Plain mutable holder of three tag strings, each null until set.
 */
package com.valterio.alanwalker.offline;

/**
 * A track's tags as shown in the track-info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
