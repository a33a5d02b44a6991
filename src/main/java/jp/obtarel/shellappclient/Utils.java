package jp.obtarel.shellappclient;

public class Utils {
    /**
     * "se_tap.ogg" gives "se_tap"; a name with no extension, or one that is only an extension,
     * stays as it is.
     */
    public static String stripExtensionFromFileName(String name) {
        int dot = name.lastIndexOf('.');
        // "a.b.ogg" gives "a.b". A null name throws.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
