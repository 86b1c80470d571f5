/*
 * A base class for Robolectric tests that gives each test a fresh MainActivity served by a local
 * BackendServer over the files in stubs/backend/data, stopped again after the test. Before the
 * activity is built, startApp clears MainActivity's static section fields and points Helper's
 * static service URLs at that server. Subclasses then drive the screen through helpers that run
 * the main looper after each action, so work posted to the main thread runs before the next
 * assertion. waitFor covers loads that finish on other threads by polling a condition. The row,
 * popup and share helpers read back what lists, popups and started intents show.
 */
package com.dalnedor.muftitariqmasood;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Starts MainActivity as the app starts, with the backend stand-in serving the sample data.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;
    protected BackendServer backend;

    @Before
    public void startApp() throws Exception {
        // MainActivity keeps section fragments in these static fields, and building a new activity
        // does not reset them, so without this a test could be handed a fragment left by the one
        // before.
        MainActivity.lectures = null;
        MainActivity.audio = null;
        MainActivity.campaigns = null;
        MainActivity.books = null;
        MainActivity.about = null;
        backend = new BackendServer(new File("stubs/backend/data"), 0);
        // Helper's URLs are static and set before the activity is built, so even the first loads
        // go to the local server; a test may change one again before tapping its section.
        Helper.service_lectures_asc = backend.url() + "/lectures_asc";
        Helper.service_clips_asc = backend.url() + "/clips_asc";
        Helper.service_video = backend.url() + "/videos";
        Helper.facebook_live_link = backend.url() + "/live";
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // what those steps posted to the main looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds. Each pass idles first, so a result already posted is seen
        // on that pass; fail() throws, so at most one check runs after the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // The short sleep lets background threads move on between polls.
            Thread.sleep(10);
        }
    }

    protected Fragment shown() {
        // Whatever fragment sits in R.id.frameLayout; null if none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // the section that a home tile opens, with its list loaded
    protected ListView openList(int tile, int count) throws Exception {
        tap(tile);
        return loadedList(count);
    }

    protected ListView loadedList(int count) throws Exception {
        // The list is there before its data arrives, so the wait is on the adapter's count; a load
        // with any other count times out.
        ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    // the Campaigns section, once its clips are loaded: a campaign tapped before that is not shown
    protected void openCampaigns() throws Exception {
        tap(R.id.ll_campaings);
        TextView alert = (TextView) activity.findViewById(R.id.textview_alert);
        waitFor(() -> alert.getText().toString().equals("Please select a campaign\nfrom above"));
    }

    // the menu's Videos, with its list loaded
    protected ListView openVideos() throws Exception {
        // Menu item 6 is Videos; the activity's listener is called directly, as a drawer tap would
        // call it, and the sample data is expected to give two videos.
        activity.onNavigationItemSelected(MainActivity.navigationView.getMenu().getItem(6));
        idle();
        return loadedList(2);
    }

    protected String row(ListView list, int position) {
        // getView with no view to recycle builds a fresh row for that position. For example index
        // "1. ", name "Patience in Hardship" and date "2018-11-20" join to "1. Patience in
        // Hardship | 2018-11-20".
        View row = list.getAdapter().getView(position, null, list);
        return text(row, R.id.tv_index) + text(row, R.id.tv_name) + " | " + text(row, R.id.tv_date);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected void search(String text) {
        ((TextView) activity.findViewById(R.id.tv_header)).setText(text);
        idle();
    }

    // taps a row and returns the popup's content
    protected View popup(ListView list, int position) {
        // performItemClick needs a row view, so one is built with getView; the item id passed is
        // the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        // Robolectric records the latest popup window shown; the tap must have shown one, or popup
        // is null here.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    protected Intent tapInPopup(View popup, int id) {
        popup.findViewById(id).performClick();
        idle();
        // getNextStartedActivity takes the oldest recorded start and removes it, so each start is
        // returned once; null if the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected void assertShared(Intent chooser, String name, String link) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A share goes through a chooser that wraps the SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(name, share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text must start with the name and end with the link, with anything between; on
        // failure the whole text is the message.
        if (!text.startsWith(name) || !text.endsWith(link))
            fail(text);
    }
}
