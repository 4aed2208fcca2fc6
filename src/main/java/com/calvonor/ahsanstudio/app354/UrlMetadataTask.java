package com.calvonor.ahsanstudio.app354;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's server status from the SHOUTcast page /7.html on the stream's own host
 * and port. Its body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle"; the song title may contain commas or be missing.
 * Error codes: -1 the server has no usable 7.html, -2 network failure, -3 the URL gives no status
 * URL. -1 and -3 are permanent for that URL, -2 is worth a retry.
 */
final class UrlMetadataTask extends TrackInfoTask<String, AudioData> {

    /**
     * Implemented by the screens' *_UrlMetadataCallback helper classes only; no task is built with it.
     */
    interface LoadCallback {
        void onLoaded(AudioData data);

        void onError(String url, int code);
    }

    interface OnlineMetadataListener {
        void onError(int code, String message);

        void onSuccess(AudioData data);

        void onUpdate(int progress);
    }

    /**
     * Called once in every case; data is null when the lookup failed.
     */
    interface Listener {
        void onShoutcastInfo(AudioData data);
    }

    private static final int TIMEOUT_MS = 10000;
    /**
     * A server that answers with audio instead of the page must not keep the task reading.
     */
    private static final int MAX_PAGE_BYTES = 4096;

    private final Object listener;
    private volatile int errorCode;
    private volatile String errorMessage;

    UrlMetadataTask(OnlineMetadataListener listener) {
        this.listener = listener;
    }

    UrlMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioData doInBackground(String... params) {
        URL statusUrl;
        try {
            URL url = new URL(params[0]);
            String protocol = url.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol) || url.getHost().length() == 0) {
                return fail(-3, null);
            }
            statusUrl = new URL(protocol, url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return fail(-3, e.getMessage());
        }
        publishProgress(0);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 serves its HTML pages only to browsers; other clients get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(-1, connection.getResponseMessage());
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                int n;
                while (page.size() < MAX_PAGE_BYTES
                        && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE_BYTES - page.size()))) != -1) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            publishProgress(100);
            // fromHtml drops the <html><body> tags and decodes entities such as &amp;.
            String[] parts = Html.fromHtml(page.toString("UTF-8")).toString().trim().split(",", 7);
            if (parts.length < 6) {
                return fail(-1, null);
            }
            int[] values = new int[6];
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
            return new AudioData(values[0], values[1], values[2], values[3], values[4], values[5],
                    parts.length > 6 ? parts[6] : "");
        } catch (NumberFormatException e) {
            return fail(-1, null);
        } catch (IOException e) {
            return fail(-2, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private AudioData fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener instanceof OnlineMetadataListener) {
            ((OnlineMetadataListener) listener).onUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(AudioData data) {
        if (listener instanceof Listener) {
            ((Listener) listener).onShoutcastInfo(data);
        } else if (data != null) {
            ((OnlineMetadataListener) listener).onSuccess(data);
        } else {
            ((OnlineMetadataListener) listener).onError(errorCode, errorMessage);
        }
    }
}
