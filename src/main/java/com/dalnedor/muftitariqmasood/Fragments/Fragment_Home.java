/*
 * Home screen whose five tiles each switch the activity's main content area to another section.
 * Each tile's click handler checks the matching item in MainActivity's navigation view menu. It
 * then takes that section's fragment from a static field on MainActivity, creating and storing it
 * on the first tap, and shows it through changeFragment. Finally it clears
 * MainActivity.isHomeActive, so all navigation state lives in MainActivity's static fields.
 */
package com.dalnedor.muftitariqmasood.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalnedor.muftitariqmasood.MainActivity;
import com.dalnedor.muftitariqmasood.R;

public class Fragment_Home extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_home, null);
        LinearLayout ll_lectures = (LinearLayout) root.findViewById(R.id.ll_lectures);
        LinearLayout ll_shortclips = (LinearLayout) root.findViewById(R.id.ll_short_clips);
        LinearLayout ll_campaigns = (LinearLayout) root.findViewById(R.id.ll_campaings);
        LinearLayout ll_aboutus = (LinearLayout) root.findViewById(R.id.ll_about);
        LinearLayout ll_books = (LinearLayout) root.findViewById(R.id.ll_books);

        ll_lectures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.navigationView.getMenu().getItem(1).setChecked(true);
                // The conditional assignment creates Fragment_Lectures only when the static field
                // is null and stores it there, so every later tap reuses that one instance.
                changeFragment(MainActivity.lectures == null ? MainActivity.lectures = new Fragment_Lectures() : MainActivity.lectures);
                // Cleared after the swap to record that the home screen is no longer the displayed
                // content.
                MainActivity.isHomeActive = false;
            }
        });

        ll_shortclips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.navigationView.getMenu().getItem(2).setChecked(true);
                changeFragment(MainActivity.audio == null ? MainActivity.audio = new Fragment_Audio_Clips() : MainActivity.audio);
                MainActivity.isHomeActive = false;
            }
        });

        ll_books.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Books uses menu index 4 while campaigns uses 3: the indices follow the menu's
                // item order, not the order in which these listeners are registered.
                MainActivity.navigationView.getMenu().getItem(4).setChecked(true);
                changeFragment(MainActivity.books == null ? MainActivity.books = new Fragment_Books() : MainActivity.books);
                MainActivity.isHomeActive = false;
            }
        });

        ll_campaigns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.navigationView.getMenu().getItem(3).setChecked(true);
                changeFragment(MainActivity.campaigns == null ? MainActivity.campaigns = new Fragment_Campaigns() : MainActivity.campaigns);
                MainActivity.isHomeActive = false;
            }
        });

        ll_aboutus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.navigationView.getMenu().getItem(5).setChecked(true);
                changeFragment(MainActivity.about == null ? MainActivity.about = new Fragment_About() : MainActivity.about);
                MainActivity.isHomeActive = false;
            }
        });

        return root;
    }

    /**
     * Needs the fragment to be attached, since getActivity() supplies the fragment manager.
     * replace removes whatever R.id.frameLayout currently holds, including this home fragment,
     * then adds the given one with a fade. No back stack entry is added.
     */
    private void changeFragment(Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.frameLayout, fragment);
        // commit schedules the transaction to run later on the main thread rather than performing
        // it immediately.
        fragmentTransaction.commit();
    }
}
