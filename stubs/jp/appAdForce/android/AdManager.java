/*
 * STAND-IN for the ad-conversion reporting SDK (jp.appAdForce.android), which is not on Maven
 * Central. It sends nothing: it records each conversion (launch URL and app key) and user id that
 * it is sent, for the app's log and for tests to read.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdManager {
    /** Each conversion sent, as {url, appKey}. */
    public static final List<String[]> conversions = Collections.synchronizedList(new ArrayList<String[]>());
    /** Each user id sent. */
    public static final List<String> userIds = Collections.synchronizedList(new ArrayList<String>());

    private final Context context;

    public AdManager(Context context) {
        this.context = context;
    }

    public void sendConversionForRalnevan(String url, String appKey) {
        Log.i("AdManager", "conversion from " + context.getPackageName() + ": " + url + " key=" + appKey);
        conversions.add(new String[] {url, appKey});
    }

    public void sendUserIdForRalnevan(String userId) {
        Log.i("AdManager", "user id: " + userId);
        userIds.add(userId);
    }
}
