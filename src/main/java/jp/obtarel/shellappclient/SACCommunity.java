/*
 * Holds where and how large the community button is drawn, taken from the gravity and theme
 * attributes of its XML element. Unlike the other elements it reads no position attributes and
 * uses a fixed 80 by 80 base size scaled to the display width.
 */
package jp.obtarel.shellappclient;

import java.util.Map;

public class SACCommunity {
    public static final String TAG = SACCommunity.class.getSimpleName();
    public static final String COMMUNITY_TAG = "communityButton";

    private static final String THEME = "theme";
    private static final String GRAVITY = "gravity";

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    private static final String COMMUNITY_POSITION_TOP_LEFT = "TopLeft";
    private static final String COMMUNITY_POSITION_TOP_RIGHT = "TopRight";
    private static final String COMMUNITY_POSITION_BOTTOM_LEFT = "BottomLeft";
    private static final String COMMUNITY_POSITION_BOTTOM_RIGHT = "BottomRight";

    private static final int BUTTON_BASE_WIDTH = 80;
    private static final int BUTTON_BASE_HEIGHT = 80;

    /**
     * Stays POSITION_TOP_LEFT when gravity is missing or matches none of the four names; the
     * comparison is case-sensitive.
     */
    public int position = POSITION_TOP_LEFT;
    public int width;
    public int height;
    public String theme;

    public SACCommunity(Map<String, String> attr, int dispWidth, int dispHeight) {
        String gravity = attr.get(GRAVITY);
        if (COMMUNITY_POSITION_TOP_LEFT.equals(gravity)) {
            this.position = POSITION_TOP_LEFT;
        } else if (COMMUNITY_POSITION_TOP_RIGHT.equals(gravity)) {
            this.position = POSITION_TOP_RIGHT;
        } else if (COMMUNITY_POSITION_BOTTOM_LEFT.equals(gravity)) {
            this.position = POSITION_BOTTOM_LEFT;
        } else if (COMMUNITY_POSITION_BOTTOM_RIGHT.equals(gravity)) {
            this.position = POSITION_BOTTOM_RIGHT;
        }

        // Example: on a 720-pixel-wide display the factor is 720 / 640 = 1.125, so width and
        // height are each ceil(90.0) = 90.
        this.width = SACLayout.getPix(BUTTON_BASE_WIDTH, dispWidth);
        this.height = SACLayout.getPix(BUTTON_BASE_HEIGHT, dispWidth);

        this.theme = attr.get(THEME);
    }
}
