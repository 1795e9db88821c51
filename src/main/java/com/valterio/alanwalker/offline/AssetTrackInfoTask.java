/*
 * Reads an asset's embedded tags away from the UI thread. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and hands it to readTags. It releases the
 * retriever and closes the descriptor on every path.
 */
package com.valterio.alanwalker.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset opened with AssetManager.openFd. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the APK, so the offset and length are needed.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for files it cannot read.
            return TrackMetadata.empty();
        } finally {
            // Release and close run after success and after failure, so neither is left open when
            // empty metadata is returned.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // A failed close is only logged, and the result already chosen is still returned.
                e.printStackTrace();
            }
        }
    }
}
