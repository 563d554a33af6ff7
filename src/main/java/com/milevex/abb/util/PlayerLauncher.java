/*
 * Holds the app's one queue and one MediaPlayer in static fields shared across activities. play
 * either replaces the queue and calls start, or appends to the queue without playing. start
 * releases any old player, builds a new one for the current item and prepares it asynchronously.
 * Once prepared, it seeks to the position and plays, and on completion it chains to the next item.
 */
package com.milevex.abb.util;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.milevex.abb.AppConfig;
import com.milevex.abb.model.MediaItem;
import com.milevex.abb.model.MediaKind;
import com.milevex.abb.player.MainActivity;
import com.milevex.abb.player.queue.PlaybackQueue;

import java.io.IOException;

/**
 * Keeps the app's queue and plays it in one MediaPlayer.
 */
public class PlayerLauncher {

    public static PlaybackQueue queue;
    public static MediaPlayer player;

    public static void play(Activity activity, PlaybackQueue playbackQueue, boolean openPlayer) {
        // This overload always plays now.
        play(activity, playbackQueue, true, openPlayer);
    }

    /**
     * playNow replaces the queue and starts its current item; otherwise the items are appended.
     */
    public static void play(Activity activity, PlaybackQueue playbackQueue, boolean playNow, boolean openPlayer) {
        if (playNow) {
            queue = playbackQueue;
            start(queue.position);
        } else if (queue == null) {
            // With nothing queued yet, the appended queue simply becomes the queue, and nothing
            // plays.
            queue = playbackQueue;
        } else {
            // Only the items are taken; the appended queue's index and position are dropped.
            queue.items.addAll(playbackQueue.items);
        }
        if (openPlayer) {
            // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
            // one.
            activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    /**
     * A local file plays from its path, anything else from the server; the next item follows when one ends.
     */
    private static void start(int position) {
        if (player != null) {
            // Releasing the old player first means this class keeps at most one player alive.
            player.release();
        }
        MediaItem item = queue.items.get(queue.index);
        player = new MediaPlayer();
        try {
            player.setDataSource(item.kind == MediaKind.FILE ? item.getSources().get(0).url
                    : AppConfig.getInstance().config.apiUrl + "media/" + item.id + ".mp3");
            player.setOnPreparedListener(mp -> {
                mp.seekTo(position);
                mp.start();
            });
            player.setOnCompletionListener(mp -> {
                // With three items, when index 0 ends the index becomes 1 and plays from 0 ms;
                // after index 2 nothing follows. The queue's starting position applies to the
                // first item only.
                if (queue.index + 1 < queue.items.size()) {
                    queue.index++;
                    start(0);
                }
            });
            player.prepareAsync();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }
}
