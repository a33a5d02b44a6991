package com.ralnevan.android.jp.widget.badge;

import android.view.Gravity;

/**
 * The corner of the screen where the native community button (jp.NotificationBadge) sits.
 */
public enum Anchor {
	/**
	 * Each value is used as the layout gravity of the button's container inside the activity's
	 * content.
	 */
	TOP_LEFT(Gravity.TOP | Gravity.LEFT),
	TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
	BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
	BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

	private final int gravity;

	Anchor(int gravity) {
		this.gravity = gravity;
	}

	/** The android.view.Gravity flags of this corner. */
	public int getGravity() {
		return gravity;
	}
}
