/*
 * Reads a stream host's statistics page, splits its seven comma-separated fields into an
 * AudioResult and hands the result either to the MetadataListener through the superclass or to an
 * ItemResultListener. doInBackground stores the stream uri and a failure code in fields that
 * onPostExecute reads afterwards, so one task instance serves one uri. Every failure returns null
 * and leaves one of the three ERROR_ codes behind for the item listener.
 */
package com.mivorio.dev331365.app807481;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its server's page /7.html, whose body is "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    /** The result for one item; an error names the stream whose page could not be used. */
    public interface ItemResultListener {
        void onResult(AudioResult result);

        void onError(String html, int code);
    }

    /** The host answered with a page that is not a statistics page. */
    static final int ERROR_NOT_STATS = -1;
    /** The host could not be read. */
    static final int ERROR_UNREACHABLE = -2;
    /** The statistics page holds something other than numbers. */
    static final int ERROR_BAD_STATS = -3;

    private final ItemResultListener itemListener;
    private String uri;
    private int error;

    public RemoteMetadataTask(MetadataListener listener) {
        super(listener);
        itemListener = null;
    }

    public RemoteMetadataTask(ItemResultListener listener) {
        super(null);
        itemListener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        uri = uris[0];
        String body;
        try {
            URL stream = new URL(uri);
            HttpURLConnection c = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A non-200 answer is turned into an IOException, so it ends as ERROR_UNREACHABLE
                // rather than being parsed.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode());
                }
                body = new String(Playlist.readAll(c.getInputStream()), StandardCharsets.UTF_8);
            } finally {
                // The connection is released even when reading the body fails.
                c.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
        // Tags are stripped first, so <body>3,1,10,100,5,128,Song, Live</body> becomes
        // 3,1,10,100,5,128,Song, Live; the split limit of 7 keeps any comma in the song title
        // inside the last field.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Because of the split limit there are never more than seven fields, so only a body with
        // fewer than seven is rejected here.
        if (fields.length != 7) {
            error = ERROR_NOT_STATS;
            return null;
        }
        try {
            int[] n = new int[6];
            // The first six fields must be integers, surrounding spaces allowed; a single bad one
            // rejects the whole page, while the title is kept as text.
            for (int i = 0; i < 6; i++) {
                n[i] = Integer.parseInt(fields[i].trim());
            }
            return new AudioResult(n[0], n[1], n[2], n[3], n[4], n[5], fields[6].trim());
        } catch (NumberFormatException e) {
            error = ERROR_BAD_STATS;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        // Built with a MetadataListener, the task passes every result to the superclass, a null
        // one included. Built with an item listener, a null result is reported with the uri and
        // the error code that doInBackground set.
        if (itemListener == null) {
            super.onPostExecute(result);
        } else if (result != null) {
            itemListener.onResult(result);
        } else {
            itemListener.onError(uri, error);
        }
    }
}
