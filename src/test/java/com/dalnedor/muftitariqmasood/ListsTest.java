/*
 * Checks what the lecture, short clip, campaign and video lists show from the local server's
 * sample data: row text, search filtering, the btn_imp filter, the row popup, and the intents its
 * play and share buttons start. One link is on the local server; others come in full with http or
 * https, and each is played and shared with its scheme kept. The last test points a service at a
 * closed port and then at an MP3 file to reach the connection and response error paths, and shows
 * a pull to refresh recovering.
 */
package com.dalnedor.muftitariqmasood;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ListsTest extends AppTest {

    /**
     * The local server's path for this file; spaces are sent as %20 in the link played and shared.
     */
    private static final String PARENTS_LINK = "/files/Rights%20of%20Parents.mp3";
    // links the server gives in full, with the secure scheme
    private static final String HONESTY_LINK = "https://www.lectures.example/lectures/Honesty.mp3";
    private static final String GUNNAH_LINK = "https://www.lectures.example/clips/Gunnah%201.mp3";

    @Test
    public void lecturesAreListedSearchedAndOpened() throws Exception {
        ListView list = openList(R.id.ll_lectures, 3);
        assertEquals("1. Patience in Hardship | 2018-11-20", row(list, 0));
        assertEquals("2. Honesty in Trade | 2019-01-15", row(list, 1));
        assertEquals("3. Rights of Parents | 2019-05-02", row(list, 2));

        // Each term pairs with a count: case is ignored (HONESTY finds "Honesty in Trade"), the
        // Urdu name is searched in this English locale, "2019" finds two rows by date, and "3"
        // finds one although no English name or date holds it.
        String[] searches = {"HONESTY", "صبر", "trade", "2019", "3"};
        int[] found = {1, 1, 1, 2, 1};
        for (int i = 0; i < searches.length; i++) {
            search(searches[i]);
            assertEquals(searches[i], found[i], list.getAdapter().getCount());
        }
        // iv_clear shows while there is search text; tapping it empties the search and hides it
        // again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_clear).getVisibility());
        tap(R.id.iv_clear);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_clear).getVisibility());

        tap(R.id.btn_imp);
        // btn_imp keeps two of the three lectures, and each keeps the number it had: the second
        // row still reads "3.".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("3. Rights of Parents | 2019-05-02", row(list, 1));

        View popup = popup(list, 1);
        assertEquals("Rights of Parents", text(popup, R.id.tv_name));
        assertEquals("2019-05-02", text(popup, R.id.tv_date));
        // Rights of Parents has a video, so its popup shows ll_play_video; the first lecture's
        // popup later hides it.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ll_play_video).getVisibility());
        Intent play = tapInPopup(popup, R.id.ll_play);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mp3", play.getType());
        assertEquals(backend.url() + PARENTS_LINK, play.getDataString());
        assertShared(tapInPopup(popup, R.id.ll_share), "Rights of Parents", backend.url() + PARENTS_LINK);

        // The clear also ends the btn_imp filter: position 1 is Honesty in Trade again, which that
        // filter had hidden.
        tap(R.id.iv_clear);
        popup = popup(list, 0);
        assertEquals(View.GONE, popup.findViewById(R.id.ll_play_video).getVisibility());
        assertEquals("http://www.lectures.example/lectures/Patience%20in%20Hardship.mp3",
                tapInPopup(popup, R.id.ll_play).getDataString());
        assertEquals(HONESTY_LINK, tapInPopup(popup(list, 1), R.id.ll_play).getDataString());
    }

    @Test
    @Config(qualifiers = "ur-rPK")
    public void urduNamesShowInPakistan() throws Exception {
        ListView list = openList(R.id.ll_lectures, 3);
        assertEquals("1. صبر | 2018-11-20", row(list, 0));
        View popup = popup(list, 2);
        assertEquals("والدین کے حقوق", text(popup, R.id.tv_name));
        assertShared(tapInPopup(popup, R.id.ll_share), "والدین کے حقوق", backend.url() + PARENTS_LINK);
    }

    @Test
    public void shortClipsAreListedSearchedAndOpened() throws Exception {
        ListView list = openList(R.id.ll_short_clips, 5);
        assertEquals("1. Saying Salam | 2019-12-24", row(list, 0));
        assertEquals("5. 30 Nekiyan Day 1 Smiling | 2020-05-01", row(list, 4));

        search("aadat");
        // The first match is numbered 1 although Saying Salam holds 1 in the full list.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1. Aadat No 1 Anger | 2020-03-01", row(list, 0));
        View popup = popup(list, 0);
        Intent play = tapInPopup(popup, R.id.ll_play);
        assertEquals("audio/mp3", play.getType());
        assertEquals("http://www.lectures.example/clips/Aadat%201.mp3", play.getDataString());
        assertShared(tapInPopup(popup, R.id.ll_share), "Aadat No 1 Anger", "http://www.lectures.example/clips/Aadat%201.mp3");

        search("gunnah");
        assertEquals(GUNNAH_LINK, tapInPopup(popup(list, 0), R.id.ll_play).getDataString());
        tap(R.id.iv_clear);
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void eachCampaignShowsItsOwnClipsNewestFirst() throws Exception {
        openCampaigns();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // The list stays hidden until a campaign is chosen.
        assertEquals(View.GONE, list.getVisibility());

        tap(R.id.ll_aadaat);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("30 Aadaat", text(activity.getWindow().getDecorView(), R.id.tv_header));
        assertEquals(2, list.getAdapter().getCount());
        // The later-dated Aadat No 2 comes first and is numbered 1, though its name holds the
        // higher number.
        assertEquals("1. Aadat No 2 Backbiting | 2020-03-02", row(list, 0));
        assertEquals("2. Aadat No 1 Anger | 2020-03-01", row(list, 1));

        tap(R.id.ll_gunah);
        assertEquals("30 Gunnah", text(activity.getWindow().getDecorView(), R.id.tv_header));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1. Gunnah # 1 Lying | 2020-04-01", row(list, 0));
        assertEquals(GUNNAH_LINK, tapInPopup(popup(list, 0), R.id.ll_play).getDataString());

        tap(R.id.ll_nekiyan);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1. 30 Nekiyan Day 1 Smiling | 2020-05-01", row(list, 0));
    }

    @Test
    public void videosAreListedSearchedAndPlayedInTheWebView() throws Exception {
        ListView list = openVideos();
        // Video rows have no date, so the row ends with the separator.
        assertEquals("1. Rights of Neighbours | ", row(list, 0));

        // "children" is not in the name "Rights of Neighbours", so the search looks at more than
        // the name; btn_imp then filters the search result and still leaves that row.
        search("children");
        assertEquals(1, list.getAdapter().getCount());
        tap(R.id.btn_imp);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1. Rights of Neighbours | ", row(list, 0));

        View popup = popup(list, 0);
        Intent play = tapInPopup(popup, R.id.ll_play);
        // With no app installed for the video, play opens VideoWebview with the embed link as its
        // url extra.
        assertEquals(VideoWebview.class.getName(), play.getComponent().getClassName());
        assertEquals("https://www.youtube.com/embed/neighbours01", play.getStringExtra("url"));
        assertShared(tapInPopup(popup, R.id.ll_share), "Rights of Neighbours", "https://www.youtube.com/embed/neighbours01");
    }

    @Test
    public void loadErrorsAreShownAndAPullToRefreshLoadsAgain() throws Exception {
        // Port 1 on the loopback address is expected to refuse connections, so the load fails with
        // the connection alert.
        Helper.service_lectures_asc = "http://127.0.0.1:1/lectures_asc";
        tap(R.id.ll_lectures);
        TextView alert = (TextView) activity.findViewById(R.id.textview_alert);
        waitFor(() -> alert.getText().toString().startsWith("Whoops :/ Please check your Internet connection"));

        Helper.service_lectures_asc = backend.url() + "/lectures_asc";
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // The refresh listener is reached through SwipeRefreshLayout's private mListener and
        // called as a pull would call it; the list loads again from the restored URL and the alert
        // is emptied.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        loadedList(3);
        assertEquals("", alert.getText().toString());

        activity.onBackPressed();
        idle();
        // No toast has been shown up to here, so the one awaited below must come from the next
        // load.
        assertNull(ShadowToast.getTextOfLatestToast());
        // An MP3 served as the clip list cannot be read as list data, so the app shows "Unknown
        // Server Response !" and the list stays empty.
        Helper.service_clips_asc = backend.url() + "/files/Salam.mp3";
        tap(R.id.ll_short_clips);
        waitFor(() -> "Unknown Server Response !".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((ListView) activity.findViewById(R.id.listview)).getAdapter().isEmpty());
    }
}
