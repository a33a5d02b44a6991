/*
 * Routes the SDK's region-neutral social calls to a regional implementation chosen by
 * GameSettings: profile, friend picker, bank, balance button and portal. Each method checks the
 * Japan region first and then Korea, and both branches call the same JPService method. When
 * neither region is set, nothing is called and no listener fires. Only openFriendPicker moves to
 * the UI thread itself, through the activity held by ActivityStateManager; the others run on the
 * caller's thread.
 */
package com.ralnevan.android.social.common;

import android.graphics.Rect;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.GameSettings;
import com.ralnevan.android.social.BalanceButton;

import java.util.ArrayList;

public final class Service {

	/**
	 * Only onDismiss must be implemented; onError has an empty default body, so a listener that
	 * ignores errors still compiles.
	 */
	public interface OnDialogComplete {
		public abstract void onDismiss();

		/** Called before onDismiss when the dialog's work failed (billing: purchase not made). */
		public default void onError(com.ralnevan.android.RalnevanError error) {}
	}

	public interface OnFriendPickerComplete {
		public abstract void onPicked(ArrayList<String> userIds);

		public abstract void onInviteSent(ArrayList<String> userIds);

		public abstract void onDismiss();
	}

	public static void openUserProfile(String userId, OnDialogComplete listener) {
		if (GameSettings.isJapanRegion()) {
			com.ralnevan.android.jp.service.JPService.openUserProfile(userId, listener);
		} else if (GameSettings.isKoreaRegion()) {
			com.ralnevan.android.jp.service.JPService.openUserProfile(userId, listener);
		}
	}

	public static void openFriendPicker(final int maxFriendsToSelect, final OnFriendPickerComplete listener) {
		// getActivity() is dereferenced immediately, so if it returns null this throws
		// NullPointerException on the caller's thread before any region check runs.
		ActivityStateManager.getInstance().getActivity().runOnUiThread(new Runnable() {
			public final void run() {
				if(GameSettings.isJapanRegion()){
					com.ralnevan.android.jp.service.JPService.openFriendPicker(maxFriendsToSelect, listener);
				} else if (GameSettings.isKoreaRegion()) {
					com.ralnevan.android.jp.service.JPService.openFriendPicker(maxFriendsToSelect, listener);
				}
			}
		});
	}
	
	public static void showBankUi(OnDialogComplete listener) {
		if (GameSettings.isJapanRegion()) {
			// For both regions, the bank UI is reached through checkOrphanedReceipt.
			com.ralnevan.android.jp.service.JPService.checkOrphanedReceipt(listener);
		} else if (GameSettings.isKoreaRegion()) {
			com.ralnevan.android.jp.service.JPService.checkOrphanedReceipt(listener);
		}
	}
	
	public static BalanceButton getBalanceButton(final Rect frame){
	    // Stays null when neither region matches, and is returned that way, so callers must handle
	    // a null button.
	    BalanceButton balanceButton = null;
		if (GameSettings.isJapanRegion()) {
			balanceButton = com.ralnevan.android.jp.service.JPService.getBalanceButton(frame);
		} else if (GameSettings.isKoreaRegion()) {
			balanceButton = com.ralnevan.android.jp.service.JPService.getBalanceButton(frame);
		}
		return balanceButton;
	}
	
	/**
	 * Same region dispatch and null result as the Rect overload, but the button is sized by width
	 * and height instead of a frame.
	 */
	public static BalanceButton getBalanceButton(final int width, final int height){
		BalanceButton balanceButton = null;
		if (GameSettings.isJapanRegion()) {
			balanceButton = com.ralnevan.android.jp.service.JPService.getBalanceButton(width, height);
		} else if (GameSettings.isKoreaRegion()) {
			balanceButton = com.ralnevan.android.jp.service.JPService.getBalanceButton(width, height);
		}
		return balanceButton;
	}

	public static void launchPortalApp(OnDialogComplete listener) {
		if (GameSettings.isJapanRegion()) {
			com.ralnevan.android.jp.service.JPService.launchPortalApp(listener);
		} else if (GameSettings.isKoreaRegion()) {
			com.ralnevan.android.jp.service.JPService.launchPortalApp(listener);
		}
	}

    /**
     * Shows the UI for the community.
     */
    public static void showCommunityUI(OnDialogComplete listener) {
        // Unlike the other methods there is no region check, so the portal app is launched even
        // when neither Japan nor Korea is set.
        com.ralnevan.android.jp.service.JPService.launchPortalApp(listener);
    }
}
