/*
 * Holds the parsed layout tree and converts design units to pixels. Design values assume a
 * 640-unit-wide screen and are scaled by the real display width.
 */
package jp.obtarel.shellappclient;

import java.util.ArrayList;

public class SACLayout {
    public static final String TAG = SACLayout.class.getSimpleName();
    public static final String LAYOUT_TAG = "layout";

    public static final double BASE_WIDTH = 640D;

    public SACCommunity community = null;
    public SACWebView webview = null;
    public ArrayList<SACHeader> headers = new ArrayList<SACHeader>();
    public ArrayList<SACFooter> footers = new ArrayList<SACFooter>();

    private static int getPix(double s, double coef) {
        return (int)Math.ceil((s * coef));
    }

    /**
     * Example: "100" on a 1080-wide display gives 100 × 1.6875 = 168.75, rounded up to 169. A
     * non-numeric string throws NumberFormatException.
     */
    public static int getPix(String s, int dispWidth) {
        final double coef = dispWidth / BASE_WIDTH;
        return getPix(Double.valueOf(s), coef);
    }

    public static int getPix(int s, int dispWidth) {
        final double coef = dispWidth / BASE_WIDTH;
        return getPix((double)s, coef);
    }
}
