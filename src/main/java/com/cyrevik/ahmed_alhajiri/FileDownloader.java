/*
 * Runs one HTTP download per request on the IntentService worker and reports each stage as a local
 * broadcast: DOWNLOADING at the start, PROGRESS at most every half second, then exactly one of
 * DOWNLOADED, CANCELLED or ERROR. The response is rejected before any body is read when the status
 * is not 2xx or the MIME type is in the request's unacceptable list. onDestroy sets a flag that
 * the read loop checks between buffers.
 */
package com.cyrevik.ahmed_alhajiri;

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
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH. Every broadcast carries all of the request's extras. The data
 * goes to TO_PATH + ".part" first, so no partial file is left at TO_PATH.
 */
public class FileDownloader extends IntentService {
    // Set when the service is destroyed; a running download then stops as CANCELLED.
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent reply(Intent request, String action) {
        // putExtras copies every extra of the request, so receivers get FROM_URI, TO_PATH and
        // anything else the sender added along with the action.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(this);
        String toPath = request.getStringExtra("com.example.audioplayer.extra.TO_PATH");
        File part = new File(toPath + ".part");
        // ERROR is the default; only a completed rename or a cancel changes the action, and a
        // cancel sends no error message.
        String action = "com.example.audioplayer.FileDownloader.broadcast.ERROR";
        String error = null;
        HttpURLConnection connection = null;
        broadcast.sendBroadcast(reply(request, "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING"));
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.example.audioplayer.extra.FROM_URI")).openConnection();
            // Without timeouts a stalled connection would never end the download.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; an unreachable host or a timeout throws
            // IOException, which is caught below.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division: codes 200 to 299 give 2; a 404 gives 4 and the message "HTTP 404"
            // followed by the server's reason phrase.
            if(code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if(type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error = "Unacceptable content type: " + type;
            }
            else {
                // TOTAL_BYTES then carries -1, and receivers cannot work out a percentage.
                long total = connection.getContentLength(); // -1 when unknown
                long done = 0;
                long lastProgress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    // destroyed is checked before each read, so a cancel takes effect after at
                    // most one more buffer.
                    for(int n; !destroyed && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // At most two progress broadcasts a second, for the notification.
                        if(System.currentTimeMillis() - lastProgress >= 500) {
                            lastProgress = System.currentTimeMillis();
                            broadcast.sendBroadcast(reply(request, "com.example.audioplayer.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.example.audioplayer.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.example.audioplayer.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // A cancelled download leaves its bytes only in the .part file, which is deleted
                // below.
                if(destroyed)
                    action = "com.example.audioplayer.FileDownloader.broadcast.CANCELLED";
                else if(part.renameTo(new File(toPath)))
                    action = "com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED";
                else
                    error = "Unable to write " + toPath;
            }
        } catch (IOException e) {
            // Every I/O failure, including the timeouts and a FileOutputStream that cannot be
            // opened, ends as ERROR with the exception's text.
            error = e.toString();
        } finally {
            if(connection != null)
                connection.disconnect();
        }
        part.delete(); // Gone already after a successful rename.
        Intent intent = reply(request, action);
        if(error != null)
            intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error);
        broadcast.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The flag is set before super.onDestroy; the request already running keeps going on the
        // worker, and this flag is what lets its loop stop.
        destroyed = true;
        super.onDestroy();
    }
}
