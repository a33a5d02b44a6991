package com.ralnevan.android.jp;

/**
 * The notification badge kept up to date across logins: after a login or a logout the login
 * controller asks it to refresh the community button's badge.
 */
public final class BadgeManager {

    private static final BadgeManager instance = new BadgeManager();

    private BadgeManager() {
    }

    public static BadgeManager getInstance() {
        return instance;
    }

    public void updateBadge() {
        // Keeps no state of its own and only forwards to NotificationBadge.
        NotificationBadge.getInstance().update();
    }
}
