/*
 * A WebViewClient that keeps the BrowserFragment it was built with in a package-visible final
 * field.
 */
package com.zenlavex.browsing_feature;

import android.webkit.WebViewClient;

/**
 * The WebViewClient base of the browser page, built with the fragment that shows it.
 */
public class BrowserWebViewClient extends WebViewClient {
    final BrowserFragment fragment;

    public BrowserWebViewClient(BrowserFragment fragment) {
        this.fragment = fragment;
    }
}
