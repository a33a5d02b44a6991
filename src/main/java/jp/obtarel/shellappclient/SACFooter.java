/*
 * Footer element of the layout; SACInflater appends each button element nested in a footer tag to
 * buttons, in document order.
 */
package jp.obtarel.shellappclient;

import java.util.ArrayList;
import java.util.Map;

public class SACFooter extends SACHFBase {
    public static final String TAG = SACFooter.class.getSimpleName();
    public static final String FOOTER_TAG = "footer";

    public ArrayList<SACButton> buttons = new ArrayList<SACButton>();

    public SACFooter(Map<String, String> attr, int dispWidth, int dispHeight) {
        super(attr, dispWidth, dispHeight);
    }
}
