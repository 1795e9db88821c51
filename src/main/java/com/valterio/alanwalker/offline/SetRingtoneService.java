/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * asset folder and sound type from extras. setRingtone then picks the public directory, builds the
 * media-store values, copies the bytes and sets the new default. Any exception is reported as a
 * failure. The result goes out through LocalBroadcastManager, so only receivers registered in this
 * process get it. On Android Q and later the media store creates the file; before that the file is
 * written directly to external storage, with its path stored in DATA.
 */
package com.valterio.alanwalker.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public folder for its kind of sound, adds it to the media store and makes
 * it the default ringtone, notification or alarm sound. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra names and result actions are all this prefix plus a suffix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.example.alanwalker.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done;
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing type means ringtone; any value other than notification or alarm goes to
            // the ringtones folder.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            done = setRingtone(item, folder, type);
        } catch (Exception e) {
            done = false;
        }
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        // A receiver's IntentFilter must also list CATEGORY_DEFAULT, because every category of the
        // intent has to appear in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the media store doesn't take the file; throws on the other failures.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // For a fileUri ending in ".../song.mp3", name is "song.mp3", the extension is "mp3" and
        // the MIME type is looked up from it; an unknown extension falls back to audio/mpeg below.
        String name = Uri.parse(item.fileUri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag for the requested type is true; any other type value leaves all three
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // copy the asset or the remote file
        HttpURLConnection connection = null;
        InputStream in;
        // A remote track is read over HTTP; getInputStream throws IOException on an error status,
        // which ends as an ERROR broadcast.
        if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.fileUri).openConnection();
            in = connection.getInputStream();
        } else {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.fileUri : folder + "/" + item.fileUri);
        }
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH takes the bare directory name, such as
                // Environment.DIRECTORY_RINGTONES, so the file lands in that public folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    return false;
                }
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing directory is fine here; mkdirs just returns false for it.
                dir.mkdirs();
                File file = new File(dir, name);
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // An earlier copy of the same file is replaced.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    return false;
                }
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close the output first and then the input and
                // connection, even when a read or write throws.
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The default is switched only after the whole file is copied, and it points to the new
        // row's content URI.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
