package com.ralnevan.android.utils;

import android.app.Activity;
import android.content.res.Configuration;

import com.ralnevan.android.ActivityStateManager;

/**
 * Screen facts of the current activity.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * This needs a current activity. The values follow that activity's configuration.
     */
    private static Configuration getConfiguration() {
        Activity activity = ActivityStateManager.getInstance().getActivity();
        return activity.getResources().getConfiguration();
    }

    /**
     * A tablet is a device whose smallest screen side is at least 600dp.
     */
    public static boolean isTablet() {
        // The smallest width does not change on rotation, so a 600x960dp screen counts as a tablet
        // in both orientations.
        return getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape() {
        return getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
