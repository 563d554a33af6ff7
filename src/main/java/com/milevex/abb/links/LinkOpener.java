/*
 * Keeps one static context: init must run before open, and open starts a view intent for the link
 * from that context.
 */
package com.milevex.abb.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links with ACTION_VIEW from the application context that MainActivity hands in.
 */
public class LinkOpener {

    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * A failure is printed, not thrown.
     */
    public static void open(String link) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
