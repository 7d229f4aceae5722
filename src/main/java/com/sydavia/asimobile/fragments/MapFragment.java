/*
 * Builds a full-screen WebView map centred on coordinates passed in through the fragment
 * arguments. newInstance stores the latitude and longitude as strings, and onCreateView reads them
 * back to fill the map_url string resource before loading it.
 */
package com.sydavia.asimobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydavia.asimobile.R;

public class MapFragment extends Fragment {
    public static final String TAG = "MapFragment";

    public static MapFragment newInstance(String lat, String lon) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString("lat", lat);
        args.putString("lon", lon);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView map = new WebView(getActivity());
        map.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        map.setWebViewClient(new WebViewClient());
        map.loadUrl(getString(R.string.map_url, getArguments().getString("lat"), getArguments().getString("lon")));
        return map;
    }
}
