/*
 * Downloads one file per request on the IntentService worker thread. Each stage goes out as a
 * local broadcast: the prefix plus DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED or ERROR, with the
 * request's extras copied in. An existing target is skipped unless OVERWRITE is set. Otherwise the
 * code connects, rejects non-2xx codes and listed content types, and streams the body to disk
 * through copy. A stop or failure removes the target file.
 */
package com.pelridex.soundaryalahari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time. Each broadcast carries the
 * request's extras back.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.pelridex.soundaryalahari.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelridex.soundaryalahari.extra.";
    /**
     * At most one PROGRESS broadcast per 250 milliseconds, so a fast download does not flood
     * receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Set once the service is destroyed, which stops a download that is running. */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        // TO_PATH must be present, since File's constructor throws NullPointerException on a null
        // path.
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A missing OVERWRITE extra counts as false, so an existing file is reported DOWNLOADED
        // without any network access.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(request, "DOWNLOADED");
            return;
        }
        // Sent before connecting, so receivers learn of the start even when the connection then
        // fails.
        send(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            // Must be set before getResponseCode, which sends the request.
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Example: 404 throws and is reported as ERROR; 204 passes on to the copy.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: "Text/HTML;
            // charset=utf-8" becomes "text/html". The list's entries therefore have to be
            // lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream in
            // copy throws and the request ends as ERROR.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            if (copy(request, connection, file)) {
                send(request, "DOWNLOADED");
            } else {
                // A stopped copy leaves a partial file, which is removed before CANCELLED is sent.
                file.delete();
                send(request, "CANCELLED");
            }
        } catch (IOException e) {
            // Also runs when the failure came before copying, so a failed request with OVERWRITE
            // removes the file that was there before.
            file.delete();
            Intent error = broadcast(request, "ERROR");
            // String.valueOf turns a null message into "null", so the extra is always set.
            error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // Runs on every path, including a stop or an error.
            if (connection != null) connection.disconnect();
        }
    }

    /** Returns false when the download was stopped before it ended. */
    private boolean copy(Intent request, HttpURLConnection connection, File file) throws IOException {
        // -1 when the server sends no length, so TOTAL_BYTES can be -1.
        long total = connection.getContentLengthLong();
        long done = 0;
        // Starting at 0 makes the first chunk always send progress, because the current time minus
        // 0 is far above the interval.
        long lastProgress = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Checked after each read and before that chunk is written, so a stop takes effect
                // at the next chunk of up to 16384 bytes; a read that blocks delays it.
                if (stopped) return false;
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    Intent progress = broadcast(request, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        }
        return true;
    }

    /**
     * Every broadcast carries all of the request's extras, so receivers can tell requests apart by
     * their own keys.
     */
    private static Intent broadcast(Intent request, String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
    }
}
