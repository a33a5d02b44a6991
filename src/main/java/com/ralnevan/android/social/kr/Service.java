package com.ralnevan.android.social.kr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.util.UUID;

/**
 * Document pages of the portal (legal notes, agreement, inquiry, terms), shown in the SDK's
 * dashboard screen; social.jp.Service.openDocument names the page.
 */
public final class Service {

	public interface DialogCallback {
		void onDismiss();
	}

	/**
	 * Opens the page at path under the portal's base URL. The lite age-gate pages (terms and
	 * agreement in their short form) lie under the same base, so the flag only goes to the log.
	 * The callback's onDismiss runs when the page is closed, or at once if it cannot open.
	 */
	public static void showDocument(String path, boolean isForLiteAgeGate, final DialogCallback callback) {
		final String url;
		try {
			url = ServerConfig.getInstance().getSpWebBaseUrl() + path;
		} catch (SDKException e) {
			Logger.warn("KR::Service", "showDocument failure.", e);
			// The callback may be null. On this path the screen is never opened.
			if (callback != null) {
				callback.onDismiss();
			}
			return;
		}
		Logger.debug("KR::Service", "showDocument " + url + (isForLiteAgeGate ? " (lite age gate)" : ""));
		// A fresh id per call ties the dismiss broadcast to this page, so a broadcast answering
		// another page's request passes by.
		final String requestId = UUID.randomUUID().toString();
		RalnevanDashboardActivity.start(requestId, url, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (requestId.equals(intent.getStringExtra("response_id"))) {
					// Unregistering on the matching answer drops the receiver and makes onDismiss
					// run at most once.
					LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
					if (callback != null) {
						callback.onDismiss();
					}
				}
			}
		});
	}

	private Service() {
	}
}
