/*
 * Downloads one URL to a local file on the IntentService's worker thread and reports each stage by
 * broadcast. A file that already exists is reported DOWNLOADED at once unless OVERWRITE is set.
 * Otherwise a non-200 status, an unacceptable content type, an I/O error or a cancel all end in
 * the catch, which removes the file and reports ERROR.
 */
package com.rentedex.music;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * then DOWNLOADED, or ERROR with ERROR_MESSAGE and no file left. Every broadcast carries the
 * request's extras back.
 */
public class FileDownloader extends AudioCacheWorker {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        File to = new File(intent.getStringExtra("com.rentedex.music.extra.TO_PATH"));
        // The request is not sent at all, and the original extras go back unchanged.
        if (!intent.getBooleanExtra("com.rentedex.music.extra.OVERWRITE", false) && to.exists()) {
            broadcast("DOWNLOADED", extras);
            return;
        }
        broadcast("DOWNLOADING", extras);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.rentedex.music.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.rentedex.music.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status but 200, such as "404 Not Found", is turned into the ERROR message.
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Keeps only the lower-cased media type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing type becomes "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.rentedex.music.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(type)) throw new IOException("Unacceptable content type " + type);
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES as it is.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // cancelled is set by onDestroy; the exception goes to the catch, which
                    // deletes the partial file, and the base class reports CANCELLED.
                    if (cancelled) throw new InterruptedIOException("Download cancelled");
                    out.write(buffer, 0, count);
                    done += count;
                    // A copy per chunk keeps the progress keys out of extras, which the final
                    // DOWNLOADED or ERROR broadcast reuses.
                    Bundle progress = new Bundle(extras);
                    progress.putLong("com.rentedex.music.extra.PROGRESS_BYTES", done);
                    progress.putLong("com.rentedex.music.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", progress);
                }
            }
            broadcast("DOWNLOADED", extras);
        } catch (IOException e) {
            // Runs on every failure, removing a partial file or an overwritten one.
            to.delete();
            extras.putString("com.rentedex.music.extra.ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", extras);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
