package com.ralnevan.android.notification;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

/**
 * NotificationCenter
 * 
 * This class is an event dispatcher which holds multiple observers.
 * 
 */
public class NotificationCenter {
	/**
	 * Single shared instance. It is null until initialize() runs, and while it is null every
	 * public method only logs an error.
	 */
	private static NotificationCenter instance = null;
	private Handler mainHandler = null;
	/**
	 * Read and changed only inside Runnables posted to the main looper, so list edits and
	 * notification loops run on one thread, in posting order.
	 */
	private ArrayList<Observer> observers = null;
	// Runnables for running tasks in UI thread
	private Runnable addObserverTask = null;
	/**
	 * Each of these task fields keeps only the most recently posted task of its kind. Earlier
	 * posted tasks still run.
	 */
	private Runnable removeObserverTask = null;
	private Runnable notifyTask = null;

	// private constructor to prevent instantiation
	private NotificationCenter() {
		observers = new ArrayList<Observer>();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * A second call keeps the existing instance, cancels the latest pending task of each kind
	 * (removeCallbacks can cancel no earlier ones) and posts a reset that clears the observers.
	 * Tasks posted after this call run after the reset.
	 */
	public static void initialize() {
		if (instance == null) {
			instance = new NotificationCenter();
		} else {
			Logger.log("NotificationCenter", "Instance already exists. Initializing again.");
			instance.mainHandler.removeCallbacks(instance.addObserverTask);
			instance.mainHandler.removeCallbacks(instance.removeObserverTask);
			instance.mainHandler.removeCallbacks(instance.notifyTask);
			instance.mainHandler.post(new Runnable() {
				public final void run() {
					NotificationCenter.instance.observers.clear();
				}
			});
		}

	}

	/**
	 * Add the observer to the list. This observer will be notified when a
	 * notification is posted afterwards.
	 * 
	 * @param observer
	 *            The observer to add
	 */
	public static void addObserver(final Observer observer) {
		if (instance == null) {
			Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
		} else {
			instance.addObserverTask = new Runnable() {
				public final void run() {
					// Duplicate registrations are ignored, so an observer receives each
					// notification once.
					if (NotificationCenter.instance.observers.contains(observer)) {
						Logger.d("NotificationCenter", "Cannot register the same object twice");
					} else {
						NotificationCenter.instance.observers.add(observer);
					}
				}
			};

			instance.mainHandler.post(instance.addObserverTask);
		}
	}

	/**
	 * Remove the observer from the list.
	 * 
	 * @param observer
	 *            The observer to remove
	 */
	public static void removeObserver(final Observer observer) {
		if (instance == null) {
			Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
		} else {
			instance.removeObserverTask = new Runnable() {
				public final void run() {
					NotificationCenter.instance.observers.remove(observer);
				}
			};

			instance.mainHandler.post(instance.removeObserverTask);
		}
	}

	/**
	 * Post the notification with no information to observers.
	 * 
	 * @param notificationId
	 *            The notification to post
	 */
	public static void postNotification(final int notificationId) {
		if (NotificationCenter.instance == null) {
			Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
		} else {
			NotificationCenter.instance.notifyTask = new Runnable() {
				public final void run() {
					// An observer that calls addObserver or removeObserver from onNotification
					// only posts a task, so the list is not modified during this loop.
					for (Observer observer : NotificationCenter.instance.observers) {
						// The second argument is always null for notifications posted through this
						// method.
						observer.onNotification(notificationId, null);
					}
				}
			};
			NotificationCenter.instance.mainHandler.post(NotificationCenter.instance.notifyTask);
		}
	}

	/**
	 * The notification that setBadgeState posts; its information is the new state as an Integer.
	 */
	public static final int BADGE_STATE_CHANGED = 1;

	/**
	 * Post the state of the notification badge to observers: 0 while the bank UI covers it, 1
	 * when it shows again.
	 */
	public static void setBadgeState(final int state) {
		if (NotificationCenter.instance == null) {
			Logger.e("NotificationCenter", "Ralnevan system is not initialized.");
		} else {
			NotificationCenter.instance.mainHandler.post(new Runnable() {
				public final void run() {
					for (Observer observer : NotificationCenter.instance.observers) {
						observer.onNotification(BADGE_STATE_CHANGED, Integer.valueOf(state));
					}
				}
			});
		}
	}
}
