/*
 * Tries to open a video in an installed YouTube handler using the "youtube_id" extra, otherwise
 * opens the "full_link" extra in VideoWebview, and then closes itself.
 */
package com.dalnedor.muftitariqmasood;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class YoutubeCustomActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + getIntent().getStringExtra("youtube_id")));
        // resolveActivity returns null when no installed app handles the vnd.youtube scheme.
        if (youtube.resolveActivity(getPackageManager()) != null)
            startActivity(youtube);
        else
            startActivity(new Intent(this, VideoWebview.class).putExtra("url", getIntent().getStringExtra("full_link")));
        // Finishing here keeps this routing-only screen off the back stack, so Back skips it.
        finish();
    }
}
