/*
 * Shows the static About screen by inflating the about layout with no parent view, so the fragment
 * holds no state or logic.
 */
package com.dalnedor.muftitariqmasood.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnedor.muftitariqmasood.R;

public class Fragment_About extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, null);
    }
}
