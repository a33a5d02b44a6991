/*
 * Adds the attributes shared by headers and footers to the SACBase geometry. These are the name
 * that inflateHeader and inflateFooter match against, a default flag, and a background image name.
 * The extension is cut off the background name so it can be used as a drawable resource name.
 */
package jp.obtarel.shellappclient;

import android.text.TextUtils;

import java.util.Map;

public abstract class SACHFBase extends SACBase {
    private static final String NAME = "name";
    private static final String DEFAULT = "default";
    private static final String BACKGROUND = "background";

    public String name;
    public boolean def;
    public String background;

    public SACHFBase(Map<String, String> attr, int dispWidth, int dispHeight) {
        super(attr, dispWidth, dispHeight);
        this.name = attr.get(NAME);
        String def = attr.get(DEFAULT);
        // Boolean.valueOf is true only for "true" in any letter case; any other value gives false.
        this.def = TextUtils.isEmpty(def) ? false : Boolean.valueOf(def);
        this.background = attr.get(BACKGROUND);

        if (this.background != null) {
            // ".png"のような拡張子を末尾からカット
            String[] elems = this.background.split("\\.");
            if (elems.length > 1) {
                int extLen = elems[elems.length - 1].length() + 1;
                if (extLen < this.background.length()) {
                    this.background =
                        this.background.substring(
                            0, this.background.length() - extLen);
                }
            }
        }
    }
}
