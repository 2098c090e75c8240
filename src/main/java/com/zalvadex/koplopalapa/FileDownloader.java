/*
 * Downloads a URI to a path on the service's worker thread, writing a .part file and renaming it
 * into place once complete, and sends local broadcasts that copy every extra of the request. A
 * CANCEL is caught in onStartCommand on the main thread and recorded in a shared set; the worker
 * checks that set before starting and between reads, so a cancel can stop a download that is
 * queued or running. PROGRESS goes out at most once per 64 KiB received.
 */
package com.zalvadex.koplopalapa;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per request into the path it is given, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.zalvadex.koplopalapa.FileDownloader.";
    private static final String EXTRA = "com.zalvadex.koplopalapa.extra.";
    /**
     * With 8192-byte reads, the first PROGRESS goes out after eight full reads, at 65536 bytes.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * URIs whose download was cancelled: CANCEL comes in on the main thread while the worker
     * downloads.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here because onHandleIntent runs requests one at a time, so a queued cancel
        // would only be seen after the download it targets had finished.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent still reaches the queue through super.onStartCommand; there is nothing
        // left to do for it here.
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The target path is only written by the rename after the last byte has arrived.
        File partial = new File(target.getPath() + ".part");
        if (cancelled.remove(uri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error(intent, getString(R.string.error_download_failed, uri,
                            connection.getResponseCode() + " " + connection.getResponseMessage()));
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String mime : refused) {
                        // Only the content type is lowercased, so refused entries must be
                        // lowercase; e.g. "Text/HTML; charset=UTF-8" becomes "text/html;
                        // charset=utf-8" and matches "text/html".
                        if (type.toLowerCase().startsWith(mime)) {
                            error(intent, getString(R.string.error_download_failed, uri, type));
                            return;
                        }
                    }
                }
                // -1 when the server sends no length, and that is what TOTAL_BYTES then carries.
                long total = connection.getContentLengthLong();
                long done = 0;
                long reported = 0;
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (cancelled.remove(uri)) {
                            // Closed before the delete so the file can be removed; the finally
                            // block then closes both streams.
                            out.close();
                            partial.delete();
                            broadcast(intent, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        if (done - reported >= PROGRESS_STEP_BYTES) {
                            reported = done;
                            // A copy of the request takes the byte counts, so the request's own
                            // extras stay unchanged.
                            broadcast(new Intent(intent).putExtra(EXTRA + "TOTAL_BYTES", total)
                                    .putExtra(EXTRA + "PROGRESS_BYTES", done), "PROGRESS");
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                if (!partial.renameTo(target)) {
                    throw new IOException("Could not write " + target);
                }
                broadcast(intent, "DOWNLOADED");
            }
            finally {
                // Runs on every path, including the HTTP error and MIME refusals that return
                // early.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Also reached when the rename fails, so no part file is left behind.
            partial.delete();
            error(intent, getString(R.string.error_download_failed, uri, e.getMessage()));
        }
    }

    private void error(Intent request, String message) {
        broadcast(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message), "ERROR");
    }

    private void broadcast(Intent request, String name) {
        // The action is PREFIX + "broadcast." + name, e.g. ending in broadcast.PROGRESS; a
        // receiver's IntentFilter must list the default category, because every category on an
        // intent has to be in the filter for it to match.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
