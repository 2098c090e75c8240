package com.zalvadex.koplopalapa;

/**
 * A track file's tags; a tag the file doesn't have is "".
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
