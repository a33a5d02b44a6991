/*
 * Builds a header or footer button from its XML attributes. Position and size come from SACBase.
 * The file extension is removed from the image names so they can be looked up as drawable resource
 * names. The links and the sound effect name are kept for SACInflater.inflateButton.
 */
package jp.obtarel.shellappclient;

import java.util.Map;

public class SACButton extends SACBase {
    public static final String TAG = SACButton.class.getSimpleName();
    public static final String BUTTON_TAG = "button";

    private static final String NORMAL = "normal";
    private static final String OVER = "over";
    private static final String SOUNDEFFECT = "soundeffect";
    private static final String HREF = "href";
    private static final String HREF_SANDBOX = "hrefSandbox";

    public String normal, over, href, hrefSandbox;
    public String soundeffect;

    public SACButton(Map<String, String> attr, int dispWidth, int dispHeight) {
        super(attr, dispWidth, dispHeight);
        normal = attr.get(NORMAL);
        over = attr.get(OVER);
        soundeffect = attr.get(SOUNDEFFECT);

        // Example: "btn_home.png" splits into ["btn_home", "png"], extLen is 4 and the name
        // becomes "btn_home". ".png" is kept because extLen equals its length, and a name with no
        // dot is untouched.
        if (normal != null) {
            // ".png"のような拡張子を末尾からカット
            String[] elems = normal.split("\\.");
            if (elems.length > 1) {
                int extLen = elems[elems.length - 1].length() + 1;
                if (extLen < normal.length()) {
                    normal = normal.substring(0, normal.length() - extLen);
                }
            }
        }
        if (over != null) {
            String[] elems = over.split("\\.");
            if (elems.length > 1) {
                int extLen = elems[elems.length - 1].length() + 1;
                if (extLen < over.length()) {
                    over = over.substring(0, over.length() - extLen);
                }
            }
        }
        if (soundeffect != null) {
            soundeffect = Utils.stripExtensionFromFileName(soundeffect);
        }
        href = attr.get(HREF);
        hrefSandbox = attr.get(HREF_SANDBOX);
    }
}
