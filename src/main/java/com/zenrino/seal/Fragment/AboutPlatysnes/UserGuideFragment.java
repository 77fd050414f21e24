/*
 * Shows the user guide in a WebView inside the support page's layout. The Japanese guide is chosen
 * when the default locale's country is Japan, and the general guide otherwise.
 */
package com.zenrino.seal.Fragment.AboutPlatysnes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zenrino.seal.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * User guide Fragment
 */

public class UserGuideFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Special handle for JP
        // Default page is english
        HashMap<String, String> localizedUserGuidePage = new HashMap<>();
        localizedUserGuidePage.put(Locale.JAPAN.getCountry(), "https://vendor.example/user-guide-jp");

        View root = inflater.inflate(R.layout.fragment_support, container, false);

        WebView mWebView = root.findViewById(R.id.webview);
        // No WebViewClient is set here, unlike the support and privacy pages, so the WebView lets
        // the system choose which app opens a tapped link.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The choice rests on the country alone. A locale of Japanese language with no country
        // gives an empty country code, so the general guide loads.
        mWebView.loadUrl(localizedUserGuidePage.containsKey(Locale.getDefault().getCountry()) ? localizedUserGuidePage.get(Locale.getDefault().getCountry()) : "https://vendor.example/user-guide");

        return root;
    }
}
