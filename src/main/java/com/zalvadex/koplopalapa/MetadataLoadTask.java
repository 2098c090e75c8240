package com.zalvadex.koplopalapa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page, 7.html at the stream's address. The listener hears how the
 * page answered, then gets the status, or StreamMetadata.empty() when there is none.
 */
public class MetadataLoadTask extends MetadataTask<String, StreamMetadata> {

    /** The status page could not be fetched. */
    public static final int RESPONSE_UNREACHABLE = -1;
    /** The status page held no status line. */
    public static final int RESPONSE_UNREADABLE = -3;

    public interface TrackLoadListener {
        /**
         * The stream's URL and the status page's HTTP code, or a negative code when it failed.
         */
        void onResponse(String url, int code);

        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final TrackLoadListener listener;

    public MetadataLoadTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        String statusUrl = streamUrls[0];
        int code = RESPONSE_UNREACHABLE;
        StreamMetadata metadata = StreamMetadata.empty();
        try {
            statusUrl = new URL(new URL(streamUrls[0]), "7.html").toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream page = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        page.write(buffer, 0, n);
                    }
                    in.close();
                    metadata = StreamMetadata.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
                    code = connection.getResponseCode();
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            code = RESPONSE_UNREACHABLE;
        }
        catch (IllegalArgumentException e) {
            code = RESPONSE_UNREADABLE;
        }
        if (listener != null && !isCancelled()) {
            listener.onResponse(streamUrls[0], code);
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
