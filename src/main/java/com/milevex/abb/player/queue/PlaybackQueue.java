/*
 * Plain queue state; PlayerLauncher reads index and position and may append to items.
 */
package com.milevex.abb.player.queue;

import com.milevex.abb.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Items to play, the index of the current one, and the position (ms) to start it at.
 */
public class PlaybackQueue {

    public final List<MediaItem> items;
    public int index;
    public int position;

    public PlaybackQueue(MediaItem item) {
        this(Collections.singletonList(item), 0, 0);
    }

    public PlaybackQueue(List<MediaItem> items, int index, int position) {
        // A copy, so the immutable singletonList from the first constructor can still be appended
        // to.
        this.items = new ArrayList<>(items);
        this.index = index;
        this.position = position;
    }
}
