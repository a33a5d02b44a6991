/*
 * Static entry points that hand profile, friend-picker, coin-purchase and portal requests to other
 * SDK singletons, and that build a balance button for the server's region. Most failure paths log
 * or print the SDKException and then call the caller's onDismiss when a callback was given. The
 * coin flow starts in checkOrphanedReceipt: when the billing controller is active it asks whether
 * an unfinished purchase exists and opens a result page under the server's web base URL, otherwise
 * it falls through to openCoinCallback. openDashboard ties completion to the opened page through a
 * random request id that is matched against the broadcast's "response_id" extra. The static timer
 * is the only state kept between calls.
 */
package com.ralnevan.android.jp.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.GoogleInAppBillingController;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.login.LoginStateManager;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class JPService {
	/**
	 * Set by openCoinCallback on isGoogleMarket builds as a non-daemon timer, and each such call
	 * replaces the reference with a new Timer.
	 */
	private static Timer timer;

	/**
	 * A null userId is sent on as an empty string. If showNamedDialog throws SDKException the
	 * failure is logged and the callback, when non-null, is dismissed at once.
	 */
	public static void openUserProfile(String userId, Service.OnDialogComplete callback) {
		try {
			// check userId
			if (userId == null) {
				userId = "";
			}

			GameSettings.getInstance().showNamedDialog(userId, callback);
		} catch (SDKException e) {
			Logger.warn("JPService", "openUserPrafile() failure.", e);
			if (null != callback) {
				callback.onDismiss();
			}
		}
	}

	/**
	 * The callback is pushed into CallbackRegistry first, and only the returned id travels with
	 * the FriendPicker request. The picker limit goes in params under "maxFriendsToSelect" as a
	 * boxed Integer. On SDKException the trace is printed and a non-null callback is dismissed.
	 */
	public static void openFriendPicker(int maxFriends, Service.OnFriendPickerComplete callback) {
		int requestID = CallbackRegistry.getInstance().push(callback);

		LoginStateManager stateMgr = LoginStateManager.getInstance();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("maxFriendsToSelect", maxFriends);
		try {
			stateMgr.request(LoginStateManager.Action.FriendPicker, requestID, params);
		} catch (SDKException e) {
			e.printStackTrace();
			if (null != callback) {
				callback.onDismiss();
			}
		}
	}

	/**
	 * The orphan check runs only when both isGoogleMarket() and isEnabled() are true; otherwise
	 * the normal coin page opens directly. Each outcome of the purchase callback either opens a
	 * dashboard page or falls back to the coin page.
	 */
	public static void checkOrphanedReceipt(final Service.OnDialogComplete onCompletion) {
		if (GoogleInAppBillingV3Controller.isGoogleMarket()
				&& GoogleInAppBillingV3Controller.isEnabled()) {

			GoogleInAppBillingV3Controller.getInstance().checkOrphanedReceipt(new GoogleInAppBillingV3Controller.PurchaseCallback() {
				@Override
				public final void onSuccess() {
					Logger.info("JPService", "Orphened item was found, and consumed successfully.");
					try {
						// Success opens the base web URL plus getCoinDoneUrl(); if building or
						// opening the URL throws, onCompletion is dismissed instead.
						JPService.openDashboard(ServerConfig.getInstance().getSpWebBaseUrl() + GoogleInAppBillingV3Controller.getCoinDoneUrl(), onCompletion);
					} catch (SDKException e) {
						e.printStackTrace();
						if (null != onCompletion)
							onCompletion.onDismiss();
					}
				}

				@Override
				public final void onCancel(final int resultCode) {
					// Result code -4 takes the path that logs no orphan and opens the normal coin
					// page; any other cancel code opens the page at getProcessedErrorUrl().
					if (resultCode == -4) {
						Logger.info("JPService", "Orphened item was not found.");
						openCoinCallback(onCompletion);
					} else {
						Logger.info("JPService", "Orphened item was found, and consumed successfully.");
						try {
							JPService.openDashboard(ServerConfig.getInstance().getSpWebBaseUrl() + GoogleInAppBillingV3Controller.getProcessedErrorUrl(), onCompletion);
						} catch (SDKException e) {
							e.printStackTrace();
							if (null != onCompletion)
								onCompletion.onDismiss();
						}
					}
				}

				@Override
				public final void onFailure(final int errorCode, final String errorMessage) {
					Logger.info("JPService", "checkOrphanedReceipt() got error:" + errorCode + ":" + errorMessage);
					// For error code -1012 the error is only logged: no page opens and
					// onCompletion is not called on that path.
					if (errorCode != -1012) {
						try {
							JPService.openDashboard(ServerConfig.getInstance().getSpWebBaseUrl() + GoogleInAppBillingV3Controller.getFailedErrorUrl(), onCompletion);
						} catch (SDKException e) {
							e.printStackTrace();
							if (null != onCompletion)
								onCompletion.onDismiss();
						}
					}
				}

			});
		} else {
			openCoinCallback(onCompletion);
		}
	}

	/**
	 * Opens the coin page and, on Google Market builds, schedules a resend of
	 * orphaned receipts.
	 *
	 * @param callback
	 */
	private static void openCoinCallback(final Service.OnDialogComplete callback) {
		// Example of the built URL: in the Korea region it is base +
		// "/_coin_callback?code=APP&app_id=<appId>&location=500", elsewhere base +
		// "/_coin_t?app_id=<appId>&location=500".
		try {
			String url;
			url = ServerConfig.getInstance().getSpWebBaseUrl();
			String suffix;
			if (GameSettings.isKoreaRegion()) {
				suffix = "/_coin_callback";
			} else {
				suffix = "/_coin_t";
			}
			url += suffix + "?";
			if (GameSettings.isKoreaRegion()) {
				url += "code=APP&";
			}
			url += "app_id=" + GameSettings.getInstance().getAppId();
			url += "&location=500";
			JPService.openDashboard(url, callback);
		} catch (SDKException e) {
			e.printStackTrace();
			if (null != callback)
				callback.onDismiss();
		}
		// Scheduled after the page attempt whether or not it threw. The resend runs once, 500 ms
		// later, on the timer's own thread, and it uses GoogleInAppBillingController rather than
		// the V3 controller used by checkOrphanedReceipt.
		if (GoogleInAppBillingController.isGoogleMarket()) {
			timer = new Timer(false);
			timer.schedule(new TimerTask() {
				@Override
				public final void run() {
					GoogleInAppBillingController.getInstance()
							.resendOrphanedReceipts();
				}
			}, 500L);
		}
	}

	private static void openDashboard(final String url,
	                                      final Service.OnDialogComplete onCompletion) {
		// A fresh UUID per call means only a broadcast echoing this exact id dismisses
		// onCompletion; other responses, or a missing "response_id" (equals(null) is false), are
		// ignored.
		final String requestId = UUID.randomUUID().toString();
		RalnevanDashboardActivity.start(requestId, url, new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				String responseId = intent.getStringExtra("response_id");
				if (requestId.equals(responseId) && null != onCompletion) {
					onCompletion.onDismiss();
				}
			}
		});
	}

	/**
	 * A null frame becomes an empty Rect. If getRegion throws SDKException, null is returned. JP
	 * and KR both get a JPBalanceButton built on the current activity from ActivityStateManager,
	 * which is then initialized with the frame.
	 */
	public static BalanceButton getBalanceButton(Rect frame) {
		BalanceButton balanceButton = null;
		if (frame == null) {
			frame = new Rect();
		}
		Ralnevan.Region currentRegion;
		Activity activity;
		try {
			currentRegion = ServerConfig.getInstance().getRegion();
		} catch (SDKException e) {
			Logger.warn("JPService", "getBalanceButton error:", e);
			return balanceButton;
		}
		activity = ActivityStateManager.getInstance().getActivity();
		switch (currentRegion) {
		case JP:
			balanceButton = new JPBalanceButton(activity);
			break;
		case KR:
			balanceButton = new JPBalanceButton(activity);
			break;
		default:
			break;
		}
		balanceButton.initialize(frame);
		return balanceButton;
	}

	/**
	 * Same region lookup as the Rect overload, but the button is sized by width and height with
	 * its origin at 0,0.
	 */
	public static BalanceButton getBalanceButton(int width, int height) {
		BalanceButton balanceButton = null;
		Ralnevan.Region currentRegion;
		Activity activity;
		try {
			currentRegion = ServerConfig.getInstance().getRegion();
		} catch (SDKException e) {
			Logger.warn("JPService", "getBalanceButton error:", e);
			return balanceButton;
		}
		activity = ActivityStateManager.getInstance().getActivity();
		switch (currentRegion) {
		case JP:
			balanceButton = new JPBalanceButton(activity);
			break;
		case KR:
			balanceButton = new JPBalanceButton(activity);
			break;
		default:
			break;
		}
		balanceButton.initialize(width, height);
		return balanceButton;
	}

	/**
	 * Delegates to showDialog; on SDKException the failure is logged and a non-null callback is
	 * dismissed.
	 */
	public static void launchPortalApp(Service.OnDialogComplete callback) {
		try {
			GameSettings.getInstance().showDialog(callback);
		} catch (SDKException e) {
			Logger.warn("JPService", "launchPortalApp() failure.", e);
			if (null != callback) {
				callback.onDismiss();
			}
		}
	}
}
