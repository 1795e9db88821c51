/*
 * Runs on TrackInfoTask's background thread. MediaMetadataRetriever opens the source in params[0],
 * readTags turns its tags into TrackMetadata, and release frees the retriever on every path,
 * success or failure.
 */
package com.valterio.alanwalker.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or remote track from its URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map accepts remote URLs; the empty map sends no extra
            // headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for URLs it cannot read.
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}
