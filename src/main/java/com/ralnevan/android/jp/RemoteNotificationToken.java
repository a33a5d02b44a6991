/*
 * Immutable value that holds a push token and the device's identity, and writes them with toJson
 * as the token object for remotenotification.updateToken.
 */
package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push token sent to the platform with remotenotification.updateToken.
 */
public final class RemoteNotificationToken {

    private final String deviceToken;
    private final String hashedDeviceId;
    private final String bundleId;
    private final String type;

    public RemoteNotificationToken(String deviceToken, String hashedDeviceId, String bundleId, String type) {
        this.deviceToken = deviceToken;
        this.hashedDeviceId = hashedDeviceId;
        this.bundleId = bundleId;
        this.type = type;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceToken", deviceToken);
        // The hashed id goes out under the key "deviceId". JSONObject.put drops a key whose value
        // is null, so null fields are left out of the JSON.
        json.put("deviceId", hashedDeviceId);
        json.put("bundleId", bundleId);
        json.put("type", type);
        return json;
    }
}
