/*
 * Wraps the MediaItem whose kind, id and title DownloadManager.start reads.
 */
package com.milevex.abb.download;

import com.milevex.abb.model.MediaItem;

public class DownloadRequest {

    public final MediaItem item;

    public DownloadRequest(MediaItem item) {
        this.item = item;
    }
}
