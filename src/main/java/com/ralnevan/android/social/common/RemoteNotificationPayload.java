/*
 * Copies the push message's fields out of the intent extras Bundle once, in the constructor, so
 * the getters only return stored values and never parse anything. The "extras" JSON is flattened
 * into a string map at that same point.
 */
package com.ralnevan.android.social.common;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What a push message carries, read from its intent extras: "message", "collapse_key", "style",
 * "iconUrl", and "extras", a JSON object of string values for the page.
 */
public class RemoteNotificationPayload {
    private final String message;
    private final String collapseKey;
    private final String style;
    private final String iconUrl;
    /**
     * Starts empty and stays empty when the Bundle has no "extras" string or its JSON fails to
     * parse, so getExtras never returns null.
     */
    private final HashMap<String, String> extras = new HashMap<String, String>();

    RemoteNotificationPayload(Bundle bundle) {
        message = bundle.getString("message");
        collapseKey = bundle.getString("collapse_key");
        style = bundle.getString("style");
        iconUrl = bundle.getString("iconUrl");
        String json = bundle.getString("extras");
        if (json != null) {
            try {
                JSONObject o = new JSONObject(json);
                for (Iterator<String> keys = o.keys(); keys.hasNext();) {
                    String key = keys.next();
                    // getString turns non-string values into text, so {"page":3} is stored as
                    // "page" -> "3".
                    extras.put(key, o.getString(key));
                }
            } catch (JSONException e) {
                // A parse failure is only printed, never thrown. Any keys put before the failure
                // stay in the map.
                e.printStackTrace();
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getStyle() {
        return style;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
