package com.ralnevan.android.jp;

import com.ralnevan.android.ActivityStateManager;

/**
 * Refreshes the coin balance of the balance buttons on screen (those ActivityHolder holds) when
 * an SDK screen such as the bank UI closes.
 */
public final class BalanceLoader {
	private static BalanceLoader instance;

	/**
	 * Created lazily under the class lock.
	 */
	public static synchronized BalanceLoader getInstance() {
		if (instance == null) {
			instance = new BalanceLoader();
		}
		return instance;
	}

	public void update() {
		ActivityHolder holder = ActivityHolder.getInstance();
		// Does nothing before ActivityHolder.initialize has run.
		if (holder != null) {
			holder.onActivityResumed(ActivityStateManager.getInstance().getActivity());
		}
	}
}
