/*
 * Runs as a TrackInfoTask. doInBackground builds the status page URL from the stream URL in
 * params[0], fetches it with a browser user agent, reads the whole body as UTF-8 and hands it to
 * parse, which turns it into TrackMetadata. A non-200 status, an I/O error or a malformed body
 * each give TrackMetadata.empty(), so the task returns metadata instead of throwing.
 */
package com.valterio.alanwalker.offline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's statistics from its server's status page, /7.html on the stream's
 * host and port. The page holds one comma-separated line: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onMetadata(TrackMetadata m);
        void onResult(String metadataHtml, int status);
    }

    /** These servers send the stream itself instead of the page to clients that aren't browsers. */
    private static final String USER_AGENT = "Mozilla/5.0";

    public ShoutcastInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // For example, http://host:8000/stream gives http://host:8000/7.html.
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any other status, including redirects the connection doesn't follow itself, gives
            // empty metadata without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            StringBuilder body = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            // The whole body is read before parsing, since the fields are only complete once the
            // closing tags have arrived.
            return parse(body.toString());
        } catch (IOException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the status page, e.g. "<html><body>3,1,10,100,5,128,Artist - Song</body></html>".
     * The title is everything after the sixth comma, so it may hold commas itself. Anything
     * else gives the empty metadata.
     */
    static TrackMetadata parse(String body) {
        // Tags are stripped before splitting, so only the text between them counts. A body with
        // six or fewer fields, or an empty page, gives fewer than seven parts. The title part is
        // not trimmed.
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            // Arguments follow the page's field order: current, status, peak, max, unique,
            // bitrate, then title.
            return new TrackMetadata(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()),
                    parts[6]);
        } catch (NumberFormatException e) {
            // A non-numeric field, such as "3,up,10,...", makes the whole page count as
            // unreadable.
            return TrackMetadata.empty();
        }
    }
}
