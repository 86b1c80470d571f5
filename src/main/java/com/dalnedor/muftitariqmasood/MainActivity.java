/*
 * Runs the main screen, a navigation drawer that swaps fragments into one frame. Each drawer pick
 * closes the drawer and replaces the frame's fragment with a fade. Five sections are built once
 * and cached in static fields, while home, videos and live stream are rebuilt on each visit. The
 * isHomeActive flag ties selection to Back, so Back from any section returns home before it leaves
 * the app.
 */
package com.dalnedor.muftitariqmasood;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dalnedor.muftitariqmasood.Fragments.Fragment_About;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Audio_Clips;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Books;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Campaigns;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Home;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Lectures;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Streaming;
import com.dalnedor.muftitariqmasood.Fragments.Fragment_Videos;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so the cached fragments and the view reference are shared across every instance of
     * this activity.
     */
    public static NavigationView navigationView;
    public static Fragment_Lectures lectures;
    public static Fragment_Audio_Clips audio;
    public static Fragment_Campaigns campaigns;
    public static Fragment_Books books;
    public static Fragment_About about;
    public static boolean isHomeActive = true;

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout inflates. Only the country "PK" selects "PK", and any other
        // country, including an empty one, gives "EN".
        Helper.current_lang = Locale.getDefault().getCountry().equals("PK") ? "PK" : "EN";
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // The up arrow's click arrives as android.R.id.home in onOptionsItemSelected, which opens
        // the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showHome();
    }

    private void showHome() {
        // Menu item 0 is taken to be the home entry.
        navigationView.getMenu().getItem(0).setChecked(true);
        changeFragment(new Fragment_Home());
        isHomeActive = true;
    }

    private void changeFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.frameLayout, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_home:
                // Returns early so the isHomeActive = false below does not undo the true that
                // showHome sets.
                showHome();
                return true;
            case R.id.nav_lectures:
                // Creates and caches on first visit, then later visits reuse the same instance.
                changeFragment(lectures == null ? lectures = new Fragment_Lectures() : lectures);
                break;
            case R.id.nav_short_clips:
                changeFragment(audio == null ? audio = new Fragment_Audio_Clips() : audio);
                break;
            case R.id.nav_campaigns:
                changeFragment(campaigns == null ? campaigns = new Fragment_Campaigns() : campaigns);
                break;
            case R.id.nav_books:
                changeFragment(books == null ? books = new Fragment_Books() : books);
                break;
            case R.id.nav_about:
                changeFragment(about == null ? about = new Fragment_About() : about);
                break;
            case R.id.nav_videos:
                // Videos and live stream get a new fragment every time, so they keep no state
                // between visits.
                changeFragment(new Fragment_Videos());
                break;
            case R.id.nav_live_stream:
                changeFragment(new Fragment_Streaming());
                break;
        }
        // Runs for any id that falls through the switch, including an unmatched one, so the item
        // is still checked and home counts as inactive.
        item.setChecked(true);
        isHomeActive = false;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then returns to home from a section, and only from
        // home falls through to the default behaviour.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (!isHomeActive)
            showHome();
        else
            super.onBackPressed();
    }
}
