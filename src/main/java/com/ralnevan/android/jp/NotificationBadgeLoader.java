package com.ralnevan.android.jp;

/**
 * Refreshes the native community button (NotificationBadge) when an SDK screen such as the
 * dashboard closes.
 */
public final class NotificationBadgeLoader {
	private static NotificationBadgeLoader instance;

	public static synchronized NotificationBadgeLoader getInstance() {
		if (instance == null) {
			instance = new NotificationBadgeLoader();
		}
		return instance;
	}

	/**
	 * Does nothing when no button is shown.
	 */
	public void update() {
		NotificationBadge.getInstance().update();
	}
}
