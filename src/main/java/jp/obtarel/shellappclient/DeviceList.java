/*
 * Chooses the per-device settings once, in initialize, from the device list XML resource. Each
 * device tag becomes an Entry, and the one whose model equals Build.MODEL wins over the one marked
 * default. getEntry then hands the chosen Entry to callers. Before initialize runs, getEntry gives
 * an Entry with hardware acceleration off.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;

import org.xmlpull.v1.XmlPullParser;

/**
 * Per-device settings from res/xml/shellapp_device_list.xml: the entry whose model is Build.MODEL,
 * or else the one named "default".
 */
public class DeviceList {
    private static final String TAG = DeviceList.class.getSimpleName();
    private static Entry sEntry = new Entry();

    public static class Entry {
        public boolean hardwareAccelerationEnabled = false;
    }

    public static void initialize(Context context) {
        Entry def = new Entry();
        Entry match = null;
        try {
            XmlResourceParser parser = context.getResources().getXml(context.getResources()
                    .getIdentifier("shellapp_device_list", "xml", context.getPackageName()));
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "device".equals(parser.getName())) {
                    String model = parser.getAttributeValue(null, "model");
                    Entry entry = new Entry();
                    // Boolean.valueOf gives true only for the text true, in any case; a missing
                    // attribute gives false.
                    entry.hardwareAccelerationEnabled = Boolean.valueOf(
                            parser.getAttributeValue(null, "hardwareAccelerationEnabled"));
                    if ("default".equals(model)) {
                        def = entry;
                    } else if (Build.MODEL.equals(model)) {
                        match = entry;
                    }
                }
            }
            parser.close();
        } catch (Exception e) {
            Log.w(TAG, "device list not read: " + e);
        }
        // A later tag with the same model replaces an earlier one. With no match and no default,
        // the result is a fresh Entry with acceleration off.
        sEntry = match != null ? match : def;
    }

    public static Entry getEntry() {
        return sEntry;
    }
}
