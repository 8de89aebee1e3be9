/*
 * Copies an HTTP response body into a file in 8 KB reads. Before copying it rejects non-200
 * answers and unwanted content types, then gives a DownloadListener the expected length and
 * running byte totals; the listener's onProgress answer can end the copy early. The connection is
 * disconnected on every path.
 */
package com.mivorio.dev331365.app807481;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a uri over HTTP into a file, reporting progress in chunks to its listener, which can
 * stop it.
 */
public class StreamDownloader {
    public interface DownloadListener {
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Fails with an IOException on an HTTP error or a MIME type in unacceptableMimeTypes; a
     * download that the listener stops leaves no file.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadListener listener) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                c.setRequestProperty("Accept", acceptHeader);
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(uri + ": HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
            }
            String type = c.getContentType();
            // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
            // checked as audio/mpeg; a missing header is checked as the empty string.
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(uri + ": unacceptable MIME type " + mimeType);
            }
            // getContentLengthLong is -1 when the server sends no length, so the listener must
            // accept -1 as an unknown total.
            listener.setTotalBytes(c.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                // The stop flag is tested before each read, so once onProgress returns true no
                // further bytes are read or written.
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // A report is due once at least a chunk has come in since the last one. With a
                    // 100000-byte chunk and full 8192-byte reads, the first call comes at 106496
                    // bytes. The chunk size is asked for again after every read.
                    if (total - reported >= listener.getChunkSize()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                // A final report with the full total is sent unless the listener has already
                // stopped, so it also sees a tail smaller than a chunk. Returning true here still
                // deletes the finished file.
                if (!stopped) {
                    stopped = listener.onProgress(total);
                }
            }
            // The file is deleted only after try-with-resources has closed its stream; an
            // IOException during the copy skips this step and leaves the partial file in place.
            if (stopped) {
                file.delete();
            }
        } finally {
            c.disconnect();
        }
    }
}
