/*
 * Holds fixed build constants and three values that initialize reads from the app's string
 * resources. It reads them through the activity that ActivityStateManager holds. initialize has to
 * run before getTarget, getTargetWithOs or getSdkVersion, because until then those static fields
 * are null.
 */
package com.ralnevan.android.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.ralnevan.android.ActivityStateManager;

public final class BuildInfo {

	public static final String RALNEVAN_CLIENT_VERSION = "1.4.6.6";

	public static final String RALNEVAN_CLIENT_BUILD_HASH = "gcf574dc";

	public static final String RALNEVAN_CLIENT_TYPE = "nativesdk";

	public static final String RALNEVAN_CLIENT_BUILD_CONFIG = "release";

	private static String target;

	private static String targetWithOs;

	private static String sdkVersion;

	public static void initialize() {
		Activity activity = ActivityStateManager.getInstance().getActivity();

		Resources res = activity.getResources();
		// getIdentifier returns 0 when the app defines no resource with that name, so the > 0 test
		// chooses between the resource and the defaults.
		int targetResourceId = res.getIdentifier("RalnevanSDKType", "string",
				activity.getPackageName());
		// The RalnevanSDKType resource sets both values, with no "-android" suffix. Without it they
		// are "native" and "native-android".
		if (targetResourceId > 0) {
			target = targetWithOs = res.getString(targetResourceId);
		} else {
			target = "native";
			targetWithOs = target + "-android";
		}

		int sdkVersionResId = res.getIdentifier("RalnevanSDKVersion", "string",
				activity.getPackageName());
		// Falls back to the compiled-in client version when the app has no RalnevanSDKVersion
		// string.
		if (sdkVersionResId > 0) {
			sdkVersion = res.getString(sdkVersionResId);
		} else {
			sdkVersion = RALNEVAN_CLIENT_VERSION;
		}
	}

	public static String getTarget() {
		return target;
	}

	public static String getTargetWithOs() {
		return targetWithOs;
	}

	public static String getSdkVersion() {
		return sdkVersion;
	}

	public static String getBuildHash() {
		return RALNEVAN_CLIENT_BUILD_HASH;
	}

	/**
	 * True only when the build-config constant is exactly "debug"; with the value set above it
	 * returns false.
	 */
	public static boolean isDebugBuild() {
		return RALNEVAN_CLIENT_BUILD_CONFIG.equals("debug");
	}
}
