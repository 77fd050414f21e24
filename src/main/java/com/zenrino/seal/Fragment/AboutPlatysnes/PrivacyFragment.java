/*
 * Shows the privacy page in a WebView inside the support page's layout.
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

public class PrivacyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_support, container, false);

        // Web view ------------------------------------------------------------------------
        // link to the privacy page
        WebView mWebView = root.findViewById(R.id.webview);
        // With a WebViewClient set, links tapped on the page load inside this WebView and are not
        // passed to another app.
        mWebView.setWebViewClient(new WebViewClient());
        // JavaScript is turned on for the loaded page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("https://vendor.example/privacy/");

        return root;
    }
}
