/*
 * Checks where videos play. With a package installed whose activity takes vnd.youtube links,
 * lecture and video play taps start YoutubeCustomActivity with the video id and embed link, and
 * that activity hands the id on as a vnd.youtube VIEW intent and finishes. With no such package it
 * opens VideoWebview with the embed link, which loads it with JavaScript on. The live stream test
 * calls the WebView's chrome client by hand to show the progress bar following page progress.
 */
package com.dalnedor.muftitariqmasood;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTest {

    private static final String YOUTUBE = "com.google.android.youtube";

    private ShadowPackageManager packageManager() {
        return shadowOf(activity.getPackageManager());
    }

    private void installYoutube() {
        // Robolectric's package manager knows only what a test installs; the package plus an
        // activity with a VIEW filter for the vnd.youtube scheme lets such intents resolve.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = YOUTUBE;
        youtube.applicationInfo = new ApplicationInfo();
        youtube.applicationInfo.packageName = YOUTUBE;
        packageManager().installPackage(youtube);
        ComponentName player = new ComponentName(YOUTUBE, YOUTUBE + ".Player");
        packageManager().addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("vnd.youtube");
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // match nothing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager().addIntentFilterForActivity(player, filter);
    }

    private static void assertYoutubeStart(Intent start, String id) {
        assertEquals(YoutubeCustomActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(id, start.getStringExtra("youtube_id"));
        assertEquals("https://www.youtube.com/embed/" + id, start.getStringExtra("full_link"));
    }

    @Test
    public void theLiveStreamLoadsItsLinkAndHidesTheProgressBarWhenLoaded() throws Exception {
        activity.onNavigationItemSelected(MainActivity.navigationView.getMenu().getItem(7));
        idle();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressbar);
        // The stream page loads the live link AppTest set to /live on the local server.
        assertEquals(backend.url() + "/live", shadowOf(webView).getLastLoadedUrl());

        // At 60 the bar shows 60 and stays visible; at 100 it turns INVISIBLE, not GONE.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
    }

    @Test
    public void withTheYoutubeAppVideosGoToIt() throws Exception {
        installYoutube();
        ListView lectures = openList(R.id.ll_lectures, 3);
        View popup = popup(lectures, 2);
        // Rights of Parents is the lecture with a video; parents0001 is its id from the served
        // data.
        Intent start = tapInPopup(popup, R.id.ll_play_video);
        assertYoutubeStart(start, "parents0001");

        // Back leaves the lectures section before the Videos item is used, and the first video's
        // play must go the same way.
        activity.onBackPressed();
        assertYoutubeStart(tapInPopup(popup(openVideos(), 0), R.id.ll_play), "neighbours01");

        // The start recorded from the tap is fed to a real YoutubeCustomActivity, which hands on
        // and finishes during setup.
        YoutubeCustomActivity player = Robolectric.buildActivity(YoutubeCustomActivity.class, start).setup().get();
        Intent handedOn = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOn.getAction());
        assertEquals("vnd.youtube:parents0001", handedOn.getDataString());
        assertTrue(player.isFinishing());
    }

    @Test
    public void withoutAnAppToTakeItTheVideoOpensInTheWebView() {
        Intent start = new Intent(activity, YoutubeCustomActivity.class)
                .putExtra("youtube_id", "neighbours01")
                .putExtra("full_link", "https://www.youtube.com/embed/neighbours01");
        YoutubeCustomActivity player = Robolectric.buildActivity(YoutubeCustomActivity.class, start).setup().get();
        // Nothing here takes vnd.youtube links, so the activity opens the web page.
        Intent web = shadowOf(player).getNextStartedActivity();
        assertEquals(VideoWebview.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.youtube.com/embed/neighbours01", web.getStringExtra("url"));
        assertTrue(player.isFinishing());

        VideoWebview page = Robolectric.buildActivity(VideoWebview.class, web).setup().get();
        // VideoWebview's content is the WebView itself, the first child of android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://www.youtube.com/embed/neighbours01", shadowOf(webView).getLastLoadedUrl());
    }
}
