/*
 * Shows a web page in a fragment. It inflates a layout with a progress bar and an AdvancedWebView
 * and loads Helper.facebook_live_link into the web view. A WebChromeClient then moves the progress
 * bar along with the page's load progress and hides the bar when loading reaches 100.
 */
package com.dalnedor.muftitariqmasood.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalnedor.muftitariqmasood.Helper;
import com.dalnedor.muftitariqmasood.R;

import im.delight.android.webview.AdvancedWebView;

public class Fragment_Streaming extends Fragment {


    AdvancedWebView mWebView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_streaming, null);



        final ProgressBar progressbar = (ProgressBar) viewGroup.findViewById(R.id.progressbar);


        mWebView = (AdvancedWebView) viewGroup.findViewById(R.id.webview);
        mWebView.loadUrl(Helper.facebook_live_link);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                progressbar.setProgress(newProgress);
                // Progress runs from 0 to 100. At 100 the bar becomes INVISIBLE, so it keeps its
                // layout space, and nothing in this fragment shows it again.
                if (newProgress == 100) {
                    progressbar.setVisibility(View.INVISIBLE);

                }
            }
        });



        return viewGroup;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
