/*
 * Base for background metadata lookups: a subclass supplies doInBackground, and whatever it
 * returns reaches the listener through onPostExecute on the main thread. The static helpers
 * readTags and release work on a MediaMetadataRetriever the subclass owns.
 */
package com.valterio.alanwalker.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's metadata in the background and hands it to the listener on the main
 * thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Listener {
        void onTrackInfoRetrieved(TrackMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A lookup that found no title arrives as the shared empty() instance, so the listener
        // tells "nothing found" apart by identity.
        listener.onTrackInfoRetrieved(metadata);
    }

    /**
     * The title tag of the retriever's source, or the empty metadata when it has none.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A missing title and an empty title both count as no tags, so callers never get a real
        // instance whose title is "".
        if (title == null || title.length() == 0) {
            return TrackMetadata.empty();
        }
        // Only the title is known here; the six statistics fields stay zero.
        return new TrackMetadata(0, 0, 0, 0, 0, 0, title);
    }

    static void release(MediaMetadataRetriever retriever) {
        // Swallowing the IOException lets callers free the retriever in a finally block without
        // handling a checked exception.
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing left to free.
        }
    }
}
