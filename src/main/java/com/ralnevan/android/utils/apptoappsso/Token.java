/*
 * Keeps a remember-me token and the package that got it as a Value. getData writes both into one
 * JSON object string for the store, and fromValue parses such a string back, so the two must agree
 * on the keys token and packageName.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.text.TextUtils;

import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remember-me token shared between the platform's apps, with the package of the app that got it.
 */
public final class Token extends Value {

    private String token;
    private String packageName;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(packageName);
    }

    @Override
    public String getData() {
        try {
            // Android's JSONObject.put drops a key whose value is null, so a part that is not set
            // is simply absent from the string.
            return new JSONObject().put("token", token).put("packageName", packageName).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The token stored as the value, or null if there is none.
     */
    public static Token fromValue(Value value) {
        if (value == null || value.getData() == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value.getData());
            Token t = new Token();
            // A missing key comes back as null, which isValid then rejects.
            t.setToken(json.optString("token", null));
            t.setPackageName(json.optString("packageName", null));
            return t;
        } catch (JSONException e) {
            return null;
        }
    }
}
