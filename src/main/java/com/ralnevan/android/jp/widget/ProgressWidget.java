package com.ralnevan.android.jp.widget;

import android.content.Context;

/**
 * The offerwall's notification badge (see RalnevanAdOfferwall.getWidget).
 */
public class ProgressWidget extends NotificationWidget {

    /**
     * Adds nothing to NotificationWidget; same look and rules.
     */
    public ProgressWidget(Context context) {
        super(context);
    }
}
