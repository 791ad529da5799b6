package com.rentedex.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a stream's server, on a background thread, for its ICY headers and the first StreamTitle
 * of its metadata, and reports to its callback on the main thread: onStatus (the HTTP answer,
 * then -1 when it can't connect or read, -3 when the answer is no ICY stream), then onStreamInfo
 * with the stats, or null after an error.
 */
final class StreamInfoLoader extends Thread {
    interface Callback {
        void onStreamInfo(StreamStats stats);

        void onStatus(String message, int code);
    }

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private final Context context;
    private final String address;
    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    StreamInfoLoader(Context context, String address, Callback callback) {
        this.context = context;
        this.address = address;
        this.callback = callback;
    }

    @Override
    public void run() {
        StreamStats stats = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                report(connection.getResponseMessage(), code);
                int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
                if ((code != HttpURLConnection.HTTP_OK) || (metaInterval <= 0)) {
                    report(context.getString(R.string.not_a_stream, address), -3);
                } else {
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    in.readFully(new byte[metaInterval]);
                    byte[] metadata = new byte[in.readUnsignedByte() * 16];
                    in.readFully(metadata);
                    Matcher title = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
                    stats = new StreamStats(connection.getHeaderField("icy-name"), connection.getHeaderField("icy-genre"),
                            connection.getHeaderField("icy-br"), title.find() ? title.group(1) : "");
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            report(context.getString(R.string.stream_unreachable, e.getMessage()), -1);
        }
        StreamStats result = stats;
        handler.post(() -> callback.onStreamInfo(result));
    }

    private void report(String message, int code) {
        handler.post(() -> callback.onStatus(message, code));
    }
}
