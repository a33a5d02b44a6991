package com.ralnevan.android;

import android.webkit.WebViewClient;

/**
 * The base of the SDK's web view clients: a {@link WebViewClient} that loads pages for a
 * {@link UrlLoadListener}.
 */
public abstract class BaseWebViewClient extends WebViewClient implements PageLoader {

    /**
     * Sees the navigations and load errors of a page loaded through
     * {@link BaseWebViewClient#loadUrl(String, UrlLoadListener)}.
     */
    public interface UrlLoadListener {

        /**
         * Called for each url the page navigates to.
         *
         * @return true if the listener has handled the url.
         */
        boolean shouldInterceptUrl(String url);

        /**
         * Called when the page or one of its resources cannot be loaded.
         */
        void onLoadError(String message, String url);
    }

    /**
     * Redeclared abstract so each subclass must do its own loading while every SDK web view client
     * still serves as a PageLoader.
     */
    @Override
    public abstract void loadUrl(String url, UrlLoadListener listener);
}
