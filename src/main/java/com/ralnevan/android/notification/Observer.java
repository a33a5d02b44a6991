package com.ralnevan.android.notification;

/**
 * Receives notifications posted through {@link NotificationCenter}.
 */
public interface Observer {
    /**
     * The id and info are exactly as posted to NotificationCenter.
     */
    void onNotification(int id, Object info);
}
