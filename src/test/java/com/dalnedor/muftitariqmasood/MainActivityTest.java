/*
 * Drives MainActivity's navigation: home tiles and menu items each put their section's fragment in
 * the frame, the menu's checked item follows, back returns home, and back from home finishes the
 * activity. MainActivity keeps sections in static fields, so a tile tapped again shows the same
 * fragment. The drawer test draws the window frame by frame so its slide can finish.
 */
package com.dalnedor.muftitariqmasood;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.dalnedor.muftitariqmasood.Fragments.Fragment_About;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Audio_Clips;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Books;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Campaigns;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Home;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Lectures;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Streaming;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Videos;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnHomeAndEachTileOpensItsSectionAndBackComesHome() {
        assertTrue(shown() instanceof Fragment_Home);
        assertTrue(MainActivity.isHomeActive);
        assertTrue(MainActivity.navigationView.getMenu().getItem(0).isChecked());

        // Tile i lines up with menu item i + 1, with item 0 for home, which the loop checks after
        // each tap and each back.
        int[] tiles = {R.id.ll_lectures, R.id.ll_short_clips, R.id.ll_campaings, R.id.ll_books, R.id.ll_about};
        Class<?>[] sections = {Fragment_Lectures.class, Fragment_Audio_Clips.class, Fragment_Campaigns.class,
                Fragment_Books.class, Fragment_About.class};
        for (int i = 0; i < tiles.length; i++) {
            tap(tiles[i]);
            assertEquals(sections[i], shown().getClass());
            assertTrue(MainActivity.navigationView.getMenu().getItem(i + 1).isChecked());
            assertFalse(MainActivity.isHomeActive);

            activity.onBackPressed();
            idle();
            assertTrue(shown() instanceof Fragment_Home);
            assertTrue(MainActivity.isHomeActive);
            assertTrue(MainActivity.navigationView.getMenu().getItem(0).isChecked());
        }
        // The lectures fragment made by the first tap in the loop is kept and shown again by a
        // later tap.
        Fragment lectures = MainActivity.lectures;
        tap(R.id.ll_lectures);
        assertSame(lectures, shown());

        activity.onBackPressed();
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenuOpensVideosAndLiveStream() {
        Menu menu = MainActivity.navigationView.getMenu();
        // Item 6 opens Videos and item 7 the live stream; only the Videos item's check is
        // asserted.
        activity.onNavigationItemSelected(menu.getItem(6));
        idle();
        assertTrue(shown() instanceof Fragment_Videos);
        assertTrue(menu.getItem(6).isChecked());

        activity.onNavigationItemSelected(menu.getItem(7));
        idle();
        assertTrue(shown() instanceof Fragment_Streaming);
        assertFalse(MainActivity.isHomeActive);
    }

    // the drawer slides as it is drawn
    private void settle() {
        View decor = activity.getWindow().getDecorView();
        // The canvas takes the decor's size so draw() has a target. Each of the 100 passes draws,
        // then moves the looper on 16 ms, about one frame, for 1.6 s in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 100; frame++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void theHomeButtonOpensTheDrawerAndBackClosesIt() {
        tap(R.id.ll_books);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // android.R.id.home is the toolbar's home button; true means the activity handled it.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer open, back closes it and leaves the Books section on show.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown() instanceof Fragment_Books);
    }

    @Test
    public void aboutShowsItsText() {
        tap(R.id.ll_about);
        // About's view is a single TextView holding the about_text string.
        TextView text = (TextView) shown().getView();
        assertEquals(activity.getString(R.string.about_text), text.getText().toString());
    }
}
