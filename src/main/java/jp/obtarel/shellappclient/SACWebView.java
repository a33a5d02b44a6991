/*
 * Reads a web view's margins and two flags from a string attribute map, then derives the view's
 * width and height by subtracting those margins from the display size.
 */
package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.Map;

public class SACWebView {
    @SuppressWarnings("unused")
    public static final String TAG = SACWebView.class.getSimpleName();

    public static final String WEBVIEW_TAG = "webview";

    /**
     * Keys looked up in the attribute map passed to the constructor.
     */
    private static final String TOP = "top";
    private static final String LEFT = "left";
    private static final String BOTTOM = "bottom";
    private static final String RIGHT = "right";
    private static final String SCALESTOFIT = "scalesToFit";
    private static final String BACKKEYTOEXIT = "backkeyToExit";

    public int top;
    public int left;
    public int bottom;
    public int right;
    public int width;
    public int height;

    public boolean scalesToFit;
    public boolean backkeyToExit;

    /**
     * A missing or empty key gives a margin of 0 or a flag of false. Every margin is converted
     * with displayWidth, including top and bottom.
     */
    public SACWebView(Map<String, String> attrs, int displayWidth, int displayHeight) {
        String topStr = attrs.get(TOP);
        String leftStr = attrs.get(LEFT);
        String bottomStr = attrs.get(BOTTOM);
        String rightStr = attrs.get(RIGHT);
        String scalesToFitStr = attrs.get(SCALESTOFIT);
        String backkeyToExitStr = attrs.get(BACKKEYTOEXIT);

        this.top = TextUtils.isEmpty(topStr) ? 0 : SACLayout.getPix(topStr, displayWidth);
        this.left = TextUtils.isEmpty(leftStr) ? 0 : SACLayout.getPix(leftStr, displayWidth);
        this.bottom = TextUtils.isEmpty(bottomStr) ? 0 : SACLayout.getPix(bottomStr, displayWidth);
        this.right = TextUtils.isEmpty(rightStr) ? 0 : SACLayout.getPix(rightStr, displayWidth);

        // Boolean.valueOf returns true only for "true" in any letter case, so any other text gives
        // false.
        this.scalesToFit = TextUtils.isEmpty(scalesToFitStr) ? false : Boolean
                .valueOf(scalesToFitStr);
        this.backkeyToExit = TextUtils.isEmpty(backkeyToExitStr) ? false : Boolean
                .valueOf(backkeyToExitStr);

        // The web view fills the display minus the margins on each side
        this.width = displayWidth - this.right - this.left;
        // The result is not clamped. On a 1080-wide display with left and right resolving to 600
        // each, width is -120.
        this.height = displayHeight - this.top - this.bottom;
    }
}
