/*
 * Reads the position and size attributes shared by all layout elements and converts each to pixels
 * with SACLayout.getPix, so every value, vertical ones included, is scaled by display width over
 * the 640-unit base width. A missing or empty attribute becomes 0.
 */
package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.Map;

public abstract class SACBase {
    private static final String TOP = "top";
    private static final String LEFT = "left";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String BOTTOM = "bottom";

    public int top, left, width, height, bottom;

    public SACBase(Map<String, String> attr, int dispWidth, int dispHeight) {
        String top = attr.get(TOP);
        String left = attr.get(LEFT);
        String width = attr.get(WIDTH);
        String height = attr.get(HEIGHT);
        String bottom = attr.get(BOTTOM);

        this.top = TextUtils.isEmpty(top) ? 0 : SACLayout.getPix(top, dispWidth);
        this.left = TextUtils.isEmpty(left) ? 0 : SACLayout.getPix(left, dispWidth);
        this.width = TextUtils.isEmpty(width) ? 0 : SACLayout.getPix(width, dispWidth);
        this.height = TextUtils.isEmpty(height) ? 0 : SACLayout.getPix(height, dispWidth);
        this.bottom = TextUtils.isEmpty(bottom) ? 0 : SACLayout.getPix(bottom, dispWidth);

        // ディスプレイからはみ出す場合は位置を1pix分だけずらす。
        if (this.top + this.height > dispHeight) {
            this.top--;
        }

        if (this.left + this.width > dispWidth) {
            this.left--;
        }
    }
}
