/*
 * Header element of the layout; SACInflater appends each button element nested in a header tag to
 * buttons, in document order.
 */
package jp.obtarel.shellappclient;

import java.util.ArrayList;
import java.util.Map;

public class SACHeader extends SACHFBase {
    public static final String TAG = SACHeader.class.getSimpleName();
    public static final String HEADER_TAG = "header";

    public ArrayList<SACButton> buttons = new ArrayList<SACButton>();

    public SACHeader(Map<String, String> attr, int dispWidth, int dispHeight) {
        super(attr, dispWidth, dispHeight);
    }
}
