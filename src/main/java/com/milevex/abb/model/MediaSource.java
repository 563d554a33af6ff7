/*
 * Plain holder filled by its constructor; PlayerLauncher reads only the url of a FILE item's first
 * source.
 */
package com.milevex.abb.model;

/**
 * Where an item can be played from: a URL or a local path.
 */
public class MediaSource {

    public String url;
    public AudioFormat format;
    public int bitrate;
    public String mimeType;

    public MediaSource(String url, AudioFormat format, int bitrate, String mimeType) {
        this.url = url;
        this.format = format;
        this.bitrate = bitrate;
        this.mimeType = mimeType;
    }
}
