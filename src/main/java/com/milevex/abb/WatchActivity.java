/*
 * Plays one video in a full-screen VideoView: start puts the id in the intent extra "id", and
 * onCreate builds apiUrl + media/<id>.mp4 from it, so id a1 plays .../media/a1.mp4.
 */
package com.milevex.abb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video of one id (its .mp4 on the app's server).
 */
public class WatchActivity extends Activity {

    public static void start(Context context, String id) {
        context.startActivity(new Intent(context, WatchActivity.class).putExtra("id", id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        // config must already be loaded here, because apiUrl is read directly.
        video.setVideoURI(Uri.parse(AppConfig.getInstance().config.apiUrl + "media/" + getIntent().getStringExtra("id") + ".mp4"));
        video.start();
    }
}
