package com.ralnevan.android.utils.apptoappsso;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnevan.android.ActivityStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The packages that last saved a remember-me token, most recent first: the apps to ask for one.
 */
public final class RecentAppsList {

    private static final String PREFS = "ralnevan_recent_apps";
    private static final String KEY = "packages";

    private final SharedPreferences prefs;

    public RecentAppsList() {
        prefs = ActivityStateManager.getInstance().getActivity().getApplicationContext()
                .getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
    }

    /** A new, modifiable list of the packages, most recent first. */
    public List<String> getRecentApps() {
        String stored = prefs.getString(KEY, "");
        List<String> apps = new ArrayList<String>();
        // This length check matters, because splitting "" would give one empty name.
        if (stored.length() > 0) {
            apps.addAll(Arrays.asList(stored.split(",")));
        }
        return apps;
    }

    /** Moves the package to the front. */
    public void add(String packageName) {
        // Removing the package first keeps each one listed once: adding a to [b, a] gives [a, b].
        List<String> apps = getRecentApps();
        apps.remove(packageName);
        apps.add(0, packageName);
        // Package names hold no commas, so joining with "," reads back as the same list.
        prefs.edit().putString(KEY, TextUtils.join(",", apps)).commit();
    }
}
