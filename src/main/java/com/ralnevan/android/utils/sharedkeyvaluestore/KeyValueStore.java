package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Values kept per app, that the apps of the platform can read from each other: this app's values
 * are written to its own store; fetch reads the stores of the listed apps.
 */
public final class KeyValueStore {

    /**
     * Every app uses this same file name, which is what lets fetch open another package's store
     * under this name.
     */
    static final String STORE_NAME = "ralnevan_shared_key_value_store";

    /**
     * Receives the values fetched from other apps, on the UI thread.
     */
    public interface KeyValueCallback {
        /**
         * @param value a fetched value, or null when no app has one.
         * @return true to stop at this value.
         */
        boolean onValue(Value value);
    }

    private final Context context;

    public KeyValueStore(Context context) {
        this.context = context;
    }

    public Value get(String key) {
        return read(context, key);
    }

    public void put(String key, Value value) {
        // commit writes before returning, and its result is not checked. Data of null goes to
        // putString as null, which SharedPreferences treats as a removal of the key.
        prefs(context).edit().putString(key, value.getData()).commit();
    }

    public void remove(String key) {
        prefs(context).edit().remove(key).commit();
    }

    /**
     * Reads the key from the stores of the packages, in their order, handing each value found to
     * the callback until it returns true; hands it null if no package gave an accepted value.
     */
    public void fetch(final String key, List<String> packages, final KeyValueCallback callback) {
        // The list is copied now, so changes the caller makes after fetch returns do not reach the
        // posted loop.
        final List<String> candidates = new ArrayList<String>(packages);
        // Both the reads and the callbacks run later on the main looper, so fetch always returns
        // before the first callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (String packageName : candidates) {
                    Value value;
                    try {
                        // Packages that are not installed, or whose context is refused, are
                        // skipped.
                        value = read(context.createPackageContext(packageName, 0), key);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    } catch (SecurityException e) {
                        continue;
                    }
                    // Packages without the key are not reported. A false from the callback moves
                    // on to the next package.
                    if (value != null && callback.onValue(value)) {
                        return;
                    }
                }
                // This is also reached when every value was declined, so the callback can see
                // values first and then null.
                callback.onValue(null);
            }
        });
    }

    private static Value read(Context context, String key) {
        String data = prefs(context).getString(key, null);
        return data == null ? null : new Value(data);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }
}
