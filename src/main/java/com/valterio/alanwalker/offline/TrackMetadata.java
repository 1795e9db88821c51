/*
 * Immutable result of a track-info lookup: six integer stream statistics plus a title that is
 * never null. A single EMPTY instance, all zeros with an empty title, stands for "nothing found",
 * and empty() always returns that same object, so comparing by identity is reliable.
 */
package com.valterio.alanwalker.offline;

/**
 * What a track-info task found: the stream server's statistics and the song title. Tasks that
 * find nothing return the shared empty() instance, which callers compare by identity.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Nonzero when the stream is up. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Normalising here is what keeps the getter's never-null promise for every constructor
        // call.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** Never null; "" when there is no title. */
    public String getSongTitle() {
        return songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
