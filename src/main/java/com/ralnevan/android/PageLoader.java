package com.ralnevan.android;

/**
 * Something that loads a page and reports its navigations to a listener: the SDK's web view
 * clients ({@link BaseWebViewClient}) and the login dialog's loader.
 */
public interface PageLoader {

    /**
     * Loads the url; the listener (may be null) sees each navigation and load error of the page.
     */
    void loadUrl(String url, BaseWebViewClient.UrlLoadListener listener);
}
