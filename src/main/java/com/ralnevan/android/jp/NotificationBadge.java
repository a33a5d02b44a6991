package com.ralnevan.android.jp;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ralnevan.android.jp.widget.NotificationWidget;
import com.ralnevan.android.jp.widget.badge.Anchor;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;

/**
 * The native community button: a themed image button in a corner of the game's screen that opens
 * the community portal, with the notification counter and the "N" (game notification) mark on
 * it. The dashboard's notification_num_update command draws its counts. Call on the UI thread.
 */
public final class NotificationBadge {
	private static final String TAG = "NotificationBadge";
	/**
	 * Lazy singleton that holds views; use it only from the UI thread.
	 */
	private static NotificationBadge instance;

	private FrameLayout container;
	private NotificationWidget counter;
	private ImageView icon;

	public static synchronized NotificationBadge getInstance() {
		if (instance == null) {
			instance = new NotificationBadge();
		}
		return instance;
	}

	/**
	 * Shows the button on the activity at the anchor's corner. The theme picks the drawable
	 * ralnevan_community_&lt;theme&gt; (basic, blue, dark, gray); an unknown theme gives basic.
	 */
	public void show(Activity activity, Anchor anchor, String theme) {
		// The old button is removed first, so showing again never stacks two buttons.
		hide();
		int imageId = getDrawableId(activity, "ralnevan_community_" + theme);
		// getIdentifier gives 0 when no drawable has that name, so an unknown theme falls back to
		// basic.
		if (imageId == 0) {
			imageId = getDrawableId(activity, "ralnevan_community_basic");
		}

		ImageButton button = new ImageButton(activity);
		button.setImageResource(imageId);
		// No background, so only the themed drawable shows.
		button.setBackgroundDrawable(null);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Service.showCommunityUI(new Service.OnDialogComplete() {
					@Override
					public void onDismiss() {
						// When the community UI closes, the button is raised above the game's
						// views again.
						update();
					}
				});
			}
		});

		counter = new NotificationWidget(activity);
		icon = new ImageView(activity);
		icon.setImageResource(getDrawableId(activity, "ralnevan_notification_badge_n_community"));
		// The "N" mark starts hidden; callers reveal it through getIcon.
		icon.setVisibility(View.INVISIBLE);

		container = new FrameLayout(activity);
		// The button is added first, so the counter and the mark added after it draw on top of it.
		container.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		container.addView(counter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		container.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		// Laid over the activity's content in the anchor's corner.
		activity.addContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, anchor.getGravity()));
		Logger.debug(TAG, "community button shown at " + anchor + ", theme " + theme);
	}

	public void hide() {
		// The container may already be detached. The fields are cleared anyway, so getCounter and
		// getIcon return null after hide.
		if (container != null && container.getParent() instanceof ViewGroup) {
			((ViewGroup) container.getParent()).removeView(container);
		}
		container = null;
		counter = null;
		icon = null;
	}

	/**
	 * Brings the shown button back above the game's views, which may have been laid over it
	 * while another screen was in front.
	 */
	public void update() {
		if (container != null) {
			container.bringToFront();
		}
	}

	/** The counter on the shown button, or null. */
	public NotificationWidget getCounter() {
		return counter;
	}

	/** The "N" mark on the shown button, or null. */
	public ImageView getIcon() {
		return icon;
	}

	private static int getDrawableId(Activity activity, String name) {
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}
}
