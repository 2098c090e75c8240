package com.zalvadex.koplopalapa;

/**
 * A live stream's status as its server reports it on the status page.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /**
     * 1 while the stream is up, 0 while it is down.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String nowPlaying = "";

    /**
     * The one instance that stands for no status at all; compare with it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the status page's one line of comma-separated fields: current listeners, status,
     * peak listeners, max listeners, unique listeners, bitrate and song title, which may itself
     * hold commas. Throws NumberFormatException or IllegalArgumentException on any other text.
     */
    static StreamMetadata parse(String page) {
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + body);
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.nowPlaying = fields[6].trim();
        return metadata;
    }

    public String getNowPlaying() {
        return nowPlaying;
    }
}
