/*
 * download gets a 2xx connection from connect, which follows up to five redirects itself. It then
 * rejects refused content types and reports the Content-Length to the listener. The body is copied
 * in 16 KB reads into the .part file, with onProgress called at the listener's byte interval and
 * once more at the end. Last, the old target is replaced by renaming the .part file. Whatever the
 * outcome, the finally block disconnects and deletes any leftover .part file.
 */
package com.calvonor.ahsanstudio.app354;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads one URL over HTTP(S) into a file. The data goes to a ".part" file that is renamed only
 * when complete, so the target never holds a partial download.
 */
public class Downloader {

    /**
     * Callback of one download, called on the downloading thread. The interval is read again after
     * each progress call, so it may change during a download.
     */
    public interface DownloadListener {
        int getProgressIntervalBytes();

        void setTotalBytes(long totalBytes);

        // Returns true to stop the download.
        boolean onProgress(long progressBytes);
    }

    /**
     * After this many redirects a further 3xx reply is no longer followed and fails as a non-2xx
     * code.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Returns normally when the listener stops the download; the target is then left untouched.
     * Throws IOException for an HTTP error, a refused content type or a failed transfer.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableTypes,
                                DownloadListener l) throws IOException {
        // connect throws before the try, so a failed connection creates no .part file and needs no
        // cleanup.
        HttpURLConnection connection = connect(url, acceptHeader);
        // The .part path sits beside the target, so the final renameTo stays within one directory.
        File part = new File(file.getPath() + ".part");
        try {
            String type = connection.getContentType();
            // Parameters are cut off before comparing: "audio/x-mpegurl; charset=utf-8" becomes
            // "audio/x-mpegurl" and is then matched case-insensitively.
            if (type != null && unacceptableTypes != null) {
                int index = type.indexOf(';');
                type = (index >= 0 ? type.substring(0, index) : type).trim();
                for (String unacceptable : unacceptableTypes) {
                    if (type.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Refused content type " + type);
                    }
                }
            }
            long total = 0;
            try {
                String length = connection.getHeaderField("Content-Length");
                // A missing or unparsable header gives 0, and a negative value is clamped to 0, so
                // the listener sees 0 when the size is unknown.
                total = length != null ? Math.max(Long.parseLong(length.trim()), 0) : 0;
            } catch (NumberFormatException ignored) {
            }
            l.setTotalBytes(total);
            File parent = file.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; an unusable folder shows up as a failure of
                // the FileOutputStream below.
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long bytes = 0;
                    // The interval is raised to at least 1 byte, so 0 or a negative value means a
                    // progress call after every read. Example: an interval of 65536 with full
                    // 16384-byte reads calls onProgress at 65536 and next at 131072.
                    long next = Math.max(l.getProgressIntervalBytes(), 1);
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes >= next) {
                            if (l.onProgress(bytes)) {
                                // A stop returns from inside the nested try blocks. The streams
                                // are still closed, and the outer finally deletes the .part file,
                                // so the target is untouched.
                                return;
                            }
                            // The next threshold counts from the bytes actually written. A read
                            // that overshoots the threshold pushes later calls back by the same
                            // amount.
                            next = bytes + Math.max(l.getProgressIntervalBytes(), 1);
                        }
                    }
                    // The final call reports the full byte count and can still stop the download
                    // before the rename.
                    if (l.onProgress(bytes)) {
                        return;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // An existing target is deleted first, because renameTo may not replace an existing
            // file. If that delete fails, or the rename fails, an IOException is thrown and the
            // .part file is removed in the finally.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // After a successful rename the .part file no longer exists, so the delete only runs
            // on the stop and failure paths.
            connection.disconnect();
            if (part.exists()) {
                part.delete();
            }
        }
    }

    /**
     * Opens a GET with a 2xx response, following redirects by hand so that http and https may
     * redirect to each other.
     */
    private static HttpURLConnection connect(String url, String acceptHeader) throws IOException {
        URL current = new URL(url);
        // Each pass opens one request. A followed redirect disconnects that request and continues
        // with the resolved URL.
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = current.openConnection();
            // A URL with a scheme that does not give an HttpURLConnection, such as file:, is
            // rejected before any request.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + current);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            // Automatic following is turned off because HttpURLConnection does not follow a
            // redirect that changes the protocol.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before this
            // line.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx without a Location header falls through to the status check and fails as an
            // HTTP error.
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // Location is resolved against the current URL, so a relative value such as
                // "/audio/a.mp3" keeps the current host and scheme.
                current = new URL(current, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                // The message is read before disconnect, since the connection cannot be read from
                // afterwards.
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + message);
            }
            return connection;
        }
    }
}
