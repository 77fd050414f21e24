/*
 * Shows a support page in a WebView and picks the page from the default locale's country. A
 * Japanese page is used for Japan, and a general helpdesk page for every other country.
 */
package com.zenrino.seal.Fragment.AboutPlatysnes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.zenrino.seal.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Support Fragment
 */

public class SupportFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Special handle for JP
        // Default support page is english
        HashMap<String, String> localizedSupportPage = new HashMap<>();
        // The key is the country code of Locale.JAPAN, not a language, so only locales whose
        // country is Japan match.
        localizedSupportPage.put(Locale.JAPAN.getCountry(), "https://www.vendor-jp.example/support/");

        View root = inflater.inflate(R.layout.fragment_support, container, false);

        WebView mWebView = root.findViewById(R.id.webview);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // For the locale en_US the country "US" is not in the map, so the helpdesk page loads.
        // ja_JP yields "JP" and gets the Japanese page.
        mWebView.loadUrl(localizedSupportPage.containsKey(Locale.getDefault().getCountry()) ? localizedSupportPage.get(Locale.getDefault().getCountry()) : "https://helpdesk.example/helpdesk");

        return root;
    }
}
