/*
 * Runs on the IntentService worker thread. Each intent names a map file, which is parsed with
 * AudioCacheMap.load and registered with AudioCacheService. The outcome is broadcast locally as an
 * action with the result word appended, and the receiver gets the same FILENAME and
 * MERGE_AND_DELETE values to match and act on.
 */
package com.valterio.alanwalker.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map stored in FILENAME, registers it with AudioCacheService under that name, and
 * reports LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is nothing to load and no broadcast is sent.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
        String result;
        try {
            // Registration happens only after the whole file has parsed, so a file that fails to
            // parse never reaches registerCache.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: an unknown status name in the file
            result = "ERROR";
        }
        // The result word forms the end of the action, for example
        // "...AudioCacheLoader.broadcast.LOADED".
        Intent resultIntent = new Intent("com.example.alanwalker.offline.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.alanwalker.offline.extra.FILENAME", fileName);
        // Defaults to false when the starting intent did not set it.
        resultIntent.putExtra("com.example.alanwalker.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.alanwalker.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
