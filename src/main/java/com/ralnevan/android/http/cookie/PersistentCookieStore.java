/*
 * Keeps cookies in a ConcurrentHashMap and mirrors each one as a JSON string in a private
 * SharedPreferences file, under the key name@domain+path. The constructor reloads every stored
 * entry, deletes those it cannot parse, then drops the expired ones. addCookie both stores a
 * cookie and deletes it when it comes in already expired; clearExpired and clear change the map
 * and the file together. getCookies hands out a copy, so callers may iterate it while other
 * threads add cookies. All file writes use apply, which returns before the write reaches disk.
 */
package com.ralnevan.android.http.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *      SharedPreferencesに保存されるCookieStoreです。保存したCookieは次のインスタンスでも読み込まれます。
 * </p>
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * The preferences file name; changing it leaves earlier cookies behind unread.
     */
    private static final String PREFS_NAME = "RalnevanCookieStore";

    private final SharedPreferences prefs;
    private final Map<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                // Each value is the JSON text that addCookie wrote; the stored key is reused as it
                // is, not recomputed.
                JSONObject json = new JSONObject((String) entry.getValue());
                // A missing "name" throws JSONException and the entry is deleted; a missing value
                // reads as "".
                BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value"));
                cookie.setDomain(json.optString("domain", null));
                // A cookie saved without a path reloads with "/".
                cookie.setPath(json.optString("path", "/"));
                if (json.has("expiry")) {
                    // Expiry is kept in milliseconds since the epoch; a cookie without one never
                    // counts as expired, so it survives restarts indefinitely.
                    cookie.setExpiryDate(new Date(json.getLong("expiry")));
                }
                cookies.put(entry.getKey(), cookie);
            } catch (JSONException e) {
                // Deletes entries that cannot be parsed, so they are not read again on the next
                // load.
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
        // Expired cookies are dropped from both the map and the file right after loading.
        clearExpired(new Date());
    }

    /**
     * Adds the cookies of a Cookie header value ("a=1; b=2"), such as the one CookieManager gives
     * for a URL, for the domain.
     */
    public void addCookies(String domain, String cookieHeader) {
        if (cookieHeader == null) {
            return;
        }
        for (String pair : cookieHeader.split(";")) {
            int eq = pair.indexOf('=');
            // Skips pieces with no '=' or nothing before it: "a=1; b=2; c" adds a and b and skips
            // c.
            if (eq <= 0) {
                continue;
            }
            // Splits at the first '=', so the value may itself contain '='.
            BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            cookie.setDomain(domain);
            cookie.setPath("/");
            addCookie(cookie);
        }
    }

    @Override
    public void addCookie(Cookie cookie) {
        String key = cookie.getName() + "@" + cookie.getDomain() + cookie.getPath();
        // An expired cookie works as a delete for the same key, which is how a server removes a
        // cookie.
        if (cookie.isExpired(new Date())) {
            cookies.remove(key);
            prefs.edit().remove(key).apply();
            return;
        }
        // The map is updated first; if building the JSON fails below, the cookie stays in memory
        // but is not saved.
        cookies.put(key, cookie);
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            // JSONObject.put with a null value removes the key, so a null domain is not written
            // and reloads as null.
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
        } catch (JSONException e) {
            return;
        }
        prefs.edit().putString(key, json.toString()).apply();
    }

    @Override
    public List<Cookie> getCookies() {
        // A snapshot copy; later changes to the store do not show in it.
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public boolean clearExpired(Date date) {
        boolean removed = false;
        // One editor collects every removal and is applied once below, even when nothing was
        // removed.
        SharedPreferences.Editor editor = prefs.edit();
        for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Cookie> entry = it.next();
            if (entry.getValue().isExpired(date)) {
                it.remove();
                editor.remove(entry.getKey());
                removed = true;
            }
        }
        editor.apply();
        return removed;
    }

    @Override
    public void clear() {
        cookies.clear();
        // Empties the whole preferences file, not only the keys this instance knows.
        prefs.edit().clear().apply();
    }
}
