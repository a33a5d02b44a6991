package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Badge that shows the number of unread notifications, hidden while there are none.
 */
public class NotificationWidget extends TextView {

    public NotificationWidget(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.RED);
        // Starts at 0, which means hidden.
        setCount(0);
    }

    public void setCount(int count) {
        setText(String.valueOf(count));
        // Zero or a negative count hides the badge. INVISIBLE keeps its space, so the layout does
        // not shift as the count changes.
        setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
