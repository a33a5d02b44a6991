package com.ralnevan.android.ad.adsupport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralnevan.android.utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class retrieves the Google Play Services Advertising ID on a background thread
 * and keeps the result for later requests.
 *
 */
public final class AdIdHelper {
    /**
     * Created lazily by requestAdId under the class lock; only the first caller's context is ever
     * used, and later contexts are ignored.
     */
    private static AdIdHelper instance = null;

    private Object advertisingInfo = null;

    /**
     * Interface definition for a callback to be invoked when advertising id will be ready to retrieve.
     */
    public interface OnCompleteListener {
        /**
         * Called when it finish requesting advertising id.
         *
         * @param id Advertising id.
         */
        void onAdIdReceived(String id);
    }

    ConcurrentLinkedQueue<OnCompleteListener> completeListeners = new ConcurrentLinkedQueue<OnCompleteListener>();
    /**
     * Must stay single-threaded: the id task reads advertisingInfo, which only the lookup task
     * submitted before it writes, so the two must run one after the other.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    Future<String> advertisingIdFuture;

    // Set by the one flush; a listener added after it gets the id at once.
    private boolean flushed = false;
    private String flushedId = null;

    private AdIdHelper(final Context context) {
        // Runs on the executor thread. It leaves advertisingInfo null when Play Services meta data
        // is absent or any reflective step fails.
        executor.submit(new Runnable() {
            @Override
            public final void run() {
                boolean foundPlayServices = false;

                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    String packageName = context.getPackageName();
                    try {
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        if (appInfo != null && appInfo.metaData != null) {

                            // Only the presence of this meta-data entry is checked, never its
                            // value. It is taken as the sign that the Play Services library is
                            // bundled.
                            Object metaData = appInfo.metaData.get("com.google.android.gms.version");
                            if (metaData != null) {
                                foundPlayServices = true;
                                Logger.debug("AdIdHelper", "Found meta data for Google Play Services");
                            } else {
                                Logger.error("AdIdHelper", "Could not find meta data for Google Play Services");
                            }
                        } else {
                            Logger.error("AdIdHelper", "Invalid ApplicationInfo or MetaData");
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.error("AdIdHelper", "Exception while searching for Google Play Services meta data: " + e.getMessage());
                    }
                }

                if (foundPlayServices) {

                    // Reflection keeps Play Services off the compile-time classpath, so a missing
                    // class or method at runtime is logged and the lookup is abandoned.
                    try {
                        Class<?> adIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                        Method adIdMethod = adIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
                        advertisingInfo = adIdMethod.invoke(null, context);
                    } catch (ClassNotFoundException e) {
                        Logger.warn("AdIdHelper", "A required Google Play Services class was not found: ", e);
                    } catch (NoSuchMethodException e) {
                        Logger.warn("AdIdHelper", "A required Google Play Services method was not found: ", e);
                    } catch (InvocationTargetException e) {
                        Logger.warn("AdIdHelper", "Could not invoke a Google Play Services method: ", e);
                    } catch (IllegalAccessException e) {
                        Logger.warn("AdIdHelper", "Illegal access of Google Play Services exception: ", e);
                    }

                } else {
                    Logger.error("AdIdHelper", "Could not access Google Play Services. Does your AndroidManifest.xml allow it?");
                }
            }
        });

        // Runs after the lookup task has finished. It flushes queued listeners before returning,
        // so the future reports done only after the flush.
        advertisingIdFuture = executor.submit(new Callable<String>() {
            @Override
            public final String call() throws Exception {
                String advertisingId = null;

                boolean isLimitAdTrackingEnabled = isLimitAdTrackingEnabled();
                Logger.debug("AdIdHelper", "isLimitAdTrakingEnabled is " + isLimitAdTrackingEnabled);
                // isLimitAdTrackingEnabled returns true whenever advertisingInfo is null, so
                // without Play Services every listener receives null here.
                if(isLimitAdTrackingEnabled){
                    flushOnCompleteListeners(null);

                } else{
                    advertisingId = getAdvertisingId();
                    Logger.debug("AdIdHelper", "Advertising ID is " + advertisingId);
                    flushOnCompleteListeners(advertisingId);
                }

                return advertisingId;
            }
        });

        // Lets both submitted tasks run to completion but accepts no new work; the lookup is never
        // retried for this instance.
        executor.shutdown();
    }

    /**
     * Request the Advertising id. If it is already available, <code>onAdIdReceived</code> of
     * <code>listener</code> is invoked directly. Otherwise, <code>listener</code> is queued and
     * invoked once the Advertising id is ready.
     * Note that <code>listener</code> also would be invoked with null if limit ad tracking is enabled.
     *
     *
     * @param context context used to look up Google Play Services
     * @param listener a callback to be invoked when advertising id is ready. Receives a null string
     * if limit ad tracking is enabled.
     */
    public static synchronized void requestAdId(Context context, OnCompleteListener listener) {
        if (instance == null) {
            instance = new AdIdHelper(context);
        }

        if (listener != null) {
            // A done future means the flush already ran, so get() returns without blocking and the
            // listener runs on the caller's thread.
            if (instance.advertisingIdFuture.isDone()) {
                try {
                    listener.onAdIdReceived(instance.advertisingIdFuture.get());

                } catch (InterruptedException e) {
                    Logger.debug("AdIdHelper", "Unexpected error:", e);
                } catch (ExecutionException e) {
                    Logger.debug("AdIdHelper", "Unexpected error:", e);
                } catch (CancellationException e) {
                    Logger.debug("AdIdHelper", "Unexpected error:", e);
                }

            } else {
                // Not done yet, but the flush may still happen before this runs;
                // addOnCompleteListener covers that case through the flushed flag.
                instance.addOnCompleteListener(listener);
            }
        }
    }

    /**
     * Retrieve the advertisingId from the Google Play Services class.
     *
     * @return The current device's Google Play Services advertising ID
     */
    private String getAdvertisingId() {
        String advertisingIdValue = null;

        if (this.advertisingInfo != null) {
            try {
                Class<?> adIdInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                Method getIdMethod = adIdInfoClass.getMethod("getId");
                advertisingIdValue = (String) getIdMethod.invoke(this.advertisingInfo);
            } catch (ClassNotFoundException e) {
                Logger.warn("AdIdHelper", "A required Google Play Services class was not found: ", e);
            } catch (NoSuchMethodException e) {
                Logger.warn("AdIdHelper", "A required Google Play Services method was not found: ", e);
            } catch (InvocationTargetException e) {
                Logger.warn("AdIdHelper", "Could not invoke a Google Play Services method: ", e);
            } catch (IllegalAccessException e) {
                Logger.warn("AdIdHelper", "Illegal access of Google Play Services exception: ", e);
            }

        }

        return advertisingIdValue;
    }

    /**
     * Retrieve the isLimitAdTrackingEnabled flag from the Google Play Services class.
     *
     * @return The current device's isLimitAdTrackingEnabled flag. Defaults to true.
     */
    private boolean isLimitAdTrackingEnabled() {
        if (this.advertisingInfo != null) {
            try {
                Class<?> adIdInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                Method isLimitAdTrackingEnabledMethod = adIdInfoClass.getMethod("isLimitAdTrackingEnabled");
                return (Boolean) isLimitAdTrackingEnabledMethod.invoke(this.advertisingInfo);
            } catch (ClassNotFoundException e) {
                Logger.warn("AdIdHelper", "A required Google Play Services class was not found: ", e);
            } catch (NoSuchMethodException e) {
                Logger.warn("AdIdHelper", "A required Google Play Services method was not found: ", e);
            } catch (InvocationTargetException e) {
                Logger.warn("AdIdHelper", "Could not invoke a Google Play Services method: ", e);
            } catch (IllegalAccessException e) {
                Logger.warn("AdIdHelper", "Illegal access of Google Play Services exception: ", e);
            }
        }
        // Default to the most secure (trackingEnabled = false)
        return true;
    }

    /**
     * Shares the instance lock with flushOnCompleteListeners. A listener is therefore either
     * queued before the flush iterates, or sees flushed and is called at once, never skipped.
     */
    private synchronized void addOnCompleteListener(OnCompleteListener listener) {
        Logger.debug("AdIdHelper", "addOnCompleteListener:" + listener);
        if (listener != null && flushed) {
            listener.onAdIdReceived(flushedId);
        } else if (listener != null) {
            completeListeners.add(listener);
        }
    }

    /**
     * Call each of the OnCompleteListener in <var>completeListeners</var> with advertising Id.
     *
     * @param id The advertising Id
     */
    private synchronized void flushOnCompleteListeners(String id) {
        for (OnCompleteListener listener: completeListeners) {
            Logger.debug("AdIdHelper", "flushOnCompleteListeners:" + listener);
            listener.onAdIdReceived(id);
        }
        // Set only after all queued listeners were called. The lock keeps addOnCompleteListener
        // from running in between.
        flushedId = id;
        flushed = true;
    }
}
