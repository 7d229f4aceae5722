/*
 * Hosts an MMAWebView that loads the URL given at creation and exposes its page list to the
 * hosting code. newInstance stores the URL under ARG_URL, onCreateView inflates the layout, wires
 * the progress bar and starts the load, and the remaining methods forward to the web view. Those
 * methods read webView, so they work only after onCreateView has set it.
 */
package com.sydavia.asimobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sydavia.asimobile.MMAWebView;
import com.sydavia.asimobile.R;

public class WebFragment extends Fragment {
    public static final String TAG = "WebFragment";
    private static final String ARG_URL = "url";

    public MMAWebView webView;

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (MMAWebView) view.findViewById(R.id.webView);
        webView.setProgressbar((ProgressBar) view.findViewById(R.id.progressBar));
        webView.loadUrl(getArguments().getString(ARG_URL));
        return view;
    }

    public int getPageCount() {
        return webView.getPageCount();
    }

    public void navigateToPage(int index) {
        // The address comes from the url field of the page entry at index, not from ARG_URL.
        webView.loadUrl(webView.getPageJson(index).optString("url"), true);
    }

    public boolean isMenuLoaded() {
        return webView.isMenuLoaded;
    }

    public boolean hasMenuCached() {
        return webView.hasMenuCache;
    }
}
