/*
 * Keeps a list of balance buttons and, as an ActivityStateManager listener, calls update on each
 * one whenever an activity resumes. initialize must run before getInstance, which returns null
 * until then. Buttons are added and removed under the instance lock, while their updates run
 * outside it.
 */
package com.ralnevan.android.jp;

import android.app.Activity;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.social.BalanceButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the balance buttons on screen and refreshes them whenever an activity resumes (for
 * example when the bank UI closes).
 */
public final class ActivityHolder extends ActivityStateManager.ActivityListenerAdapter {

    /**
     * Null until initialize; each call to initialize creates and registers a new instance.
     */
    private static ActivityHolder instance;

    private final List<BalanceButton> buttons = new ArrayList<BalanceButton>();

    private ActivityHolder() {
    }

    public static void initialize() {
        instance = new ActivityHolder();
        ActivityStateManager.getInstance().addListener(instance);
    }

    public static ActivityHolder getInstance() {
        return instance;
    }

    public synchronized void addListener(BalanceButton button) {
        // Uses equals, so adding the same button twice keeps only one entry.
        if (!buttons.contains(button)) {
            buttons.add(button);
        }
    }

    public synchronized void removeListener(BalanceButton button) {
        buttons.remove(button);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        List<BalanceButton> copy;
        synchronized (this) {
            // Copied under the lock so buttons may add or remove themselves during update, and
            // update runs without the lock held.
            copy = new ArrayList<BalanceButton>(buttons);
        }
        for (BalanceButton button : copy) {
            button.update();
        }
    }
}
