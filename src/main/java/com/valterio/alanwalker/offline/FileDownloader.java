/*
 * Downloads run one intent at a time on the IntentService worker, copying the URI's body into the
 * target file in 8 KB chunks and reporting each stage through in-process broadcasts. Cancellation
 * skips that queue: onStartCommand marks the URI in a shared set on the main thread, and the
 * worker checks the set before it connects and after every read. Both sets drop a URI once its
 * intent finishes, whatever the outcome, so a later request for the same URI starts uncancelled.
 * Each broadcast's action ends in the status name.
 */
package com.valterio.alanwalker.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, reporting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.alanwalker.offline.FileDownloader.action.CANCEL";
    /**
     * Prefix for every request and broadcast extra key, such as EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.example.alanwalker.offline.extra.";

    /**
     * URIs queued or downloading, and those among them asked to cancel. Written on the main
     * thread in onStartCommand, read by the worker.
     */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would only see it after
     * the download it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent here, and it is skipped.
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel is recorded only for a URI that is queued or downloading, so a cancel
                // that arrives first does not block a later request.
                if (queued.contains(fromUri))
                    cancelled.add(fromUri);
            } else {
                queued.add(fromUri);
            }
        }
        // The superclass queues the intent for onHandleIntent, cancels included, which is why
        // onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            // A request cancelled while it waited reports CANCELLED without ever opening a
            // connection.
            if (cancelled.contains(fromUri))
                send(result(intent, "CANCELLED"));
            else
                download(intent, fromUri, intent.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            // Runs after every outcome, including thrown exceptions, so the URI's flags never
            // outlive its request.
            queued.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    private void download(Intent intent, String fromUri, String toPath) {
        File file = new File(toPath);
        URLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, and so ends as an
            // ERROR broadcast.
            connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            connection.connect();

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // For example, a 404 sends "HTTP 404 Not Found: <uri>" as ERROR before the target
                // file is created.
                int code = http.getResponseCode();
                if (code >= 400) {
                    sendError(intent, "HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                    return;
                }
            }
            // Only the media type counts, not its parameters.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, "Unacceptable content type " + type + ": " + fromUri);
                return;
            }

            // This is -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            send(result(intent, "DOWNLOADING"));

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            // Opening the stream replaces any existing file at TO_PATH.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after a read and before the write, so the chunk just read is dropped
                    // when a cancel arrives.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    // Because lastReport starts at 0, the first chunk always sends a report.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }

            if (stopped) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                send(result(intent, "CANCELLED"));
            } else {
                send(result(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Also covers failures before the file is opened; deleting a file that does not exist
            // simply returns false.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            // Only HTTP connections are disconnected, on success, error and cancellation alike.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    /**
     * A broadcast of the given name carrying the request's echoed extras.
     */
    private Intent result(Intent request, String name) {
        // For example, the name "DOWNLOADED" yields the action ending in ".broadcast.DOWNLOADED".
        Intent intent = new Intent("com.example.alanwalker.offline.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // A request without AUTOPLAY is echoed as false.
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent callback = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", callback);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Only receivers registered in this process get these broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
