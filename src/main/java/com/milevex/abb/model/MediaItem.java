/*
 * Mutable description of one playable or downloadable item: the constructor sets kind, id and
 * title, and the setters fill in the rest. PlayerLauncher plays a FILE item from the url of its
 * first source and any other kind from the server by id.
 */
package com.milevex.abb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An item handed to the player or the downloader.
 */
public class MediaItem {

    public MediaKind kind;
    public String id;
    public String title;
    public String uploader;
    public String thumbnailUrl;
    public String localId;
    public long duration;
    public boolean downloadOnly;
    /**
     * The list reference is final but its contents are not: callers add sources through
     * getSources(), and a FILE item needs at least one before it plays.
     */
    private final List<MediaSource> sources = new ArrayList<>();

    public MediaItem(MediaKind kind, String id, String title) {
        this.kind = kind;
        this.id = id;
        this.title = title;
    }

    public List<MediaSource> getSources() {
        return sources;
    }

    public void setKind(MediaKind kind) {
        this.kind = kind;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDownloadOnly(boolean downloadOnly) {
        this.downloadOnly = downloadOnly;
    }
}
