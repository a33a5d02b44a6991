package com.ralnevan.android.utils;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the parameters of SDK URLs and tells which URLs the SDK's web views may load.
 */
public final class UrlParser {

    private UrlParser() {
    }

    /**
     * Parses the query of a URL (or a bare query string) into a Bundle of strings. The query
     * starts after the first '?' and ends at '#'; names and values are URL-decoded, and a name
     * without '=' gets "".
     */
    public static Bundle parseQuery(String url) {
        Bundle bundle = new Bundle();
        if (url == null) {
            return bundle;
        }
        String query = url;
        // The fragment is cut first, so a '?' after '#' never starts the query.
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        int start = query.indexOf('?');
        if (start >= 0) {
            query = query.substring(start + 1);
        }
        // For example, "p?a=1&b&a=2#x" gives a="2" and b="". A repeated name keeps its last value.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            // Only the first '=' splits, so "k=a=b" gives the value "a=b".
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            bundle.putString(decode(name), decode(value));
        }
        return bundle;
    }

    /**
     * URLDecoder turns '+' into a space. A malformed escape such as "%zz" leaves the text
     * undecoded.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Whether the SDK may load the URL: http and https only.
     */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        // A URL without a scheme has a null scheme and is refused.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Whether a page or resource met while loading may stay: anything but local files and
     * content providers.
     */
    public static boolean isValidPageUrl(String url) {
        if (url == null) {
            return false;
        }
        // A URL without a scheme passes here.
        String scheme = Uri.parse(url).getScheme();
        return !"file".equalsIgnoreCase(scheme) && !"content".equalsIgnoreCase(scheme);
    }
}
