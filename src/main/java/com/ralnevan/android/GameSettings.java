/*
 * GameSettings keeps the SDK's process-wide state behind one static instance: device identifiers,
 * app version, region and server mode, market code, listeners kept per activity, and a region
 * controller. create() makes the instance, and initialize() fills it. initialize() runs on the UI
 * thread while the calling thread waits on a latch, and it reads the assets ralnevan_config.xml
 * and billing_config.xml. It also sets up the global ServerConfig and login controller and, for
 * JP, the AdManager. The activity lifecycle methods and dialog methods pass their calls on to the
 * controller, and the listener methods use the map that initialize creates. Because of this, those
 * methods need initialize to have run first. The static helpers answer region, device and
 * environment-key questions without using the instance.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;

import com.ralnevan.android.ad.adsupport.AdIdHelper;
import com.ralnevan.android.analytics.DeviceInfo;
import com.ralnevan.android.analytics.DuidToken;
import com.ralnevan.android.analytics.EventReporter;
import com.ralnevan.android.analytics.HeartbeatController;
import com.ralnevan.android.jp.ActivityHolder;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JpConfig;
import com.ralnevan.android.jp.JpController;
import com.ralnevan.android.jp.JpHandler;
import com.ralnevan.android.jp.JpServerConfig;
import com.ralnevan.android.jp.JpWebDialogController;
import com.ralnevan.android.jp.NotificationBadge;
import com.ralnevan.android.kr.KoreaServerConfig;
import com.ralnevan.android.kr.KrConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.BuildInfo;
import com.ralnevan.android.utils.IdGenerator;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.StringResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.appAdForce.android.AdManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Platform main class
 */
public final class GameSettings {

    /**
     * Instance of this class
     */
    private static GameSettings instance = null;

    /**
     * Application ID
     */
    private String appId;

    /**
     * Device ID obtained from Android.
     */
    private String androidId;

    /**
     * Device MAC address.
     */
    private String macAddress;

    /**
     * Device ID. It is IMEI in general, it is MAC address if the device does not have Telephony function.
     */
    private String deviceId;

    /**
     * Device UUID. It is derived from the IMEI in general, from the MAC address if the device does not have Telephony
     * function; it is empty if the region is not JP.
     */
    private String uuid;

    /**
     * Status if Ralnevan SDK is started.
     */
    private boolean started;

    /**
     * Network operator name
     */
    private String operatorName;

    /**
     * Application version code
     */
    private int versionCode;

    /**
     * Application version name
     */
    private String versionName;

    /**
     * Targeted Environment for this SDK Object.
     */
    private Ralnevan.Region region;

    /**
     * Set in initialize. It decides which ServerConfig mode is used, which push sender ID is
     * picked, whether an AdManager is built, and which suffix sendConversion adds.
     */
    private Ralnevan.ServerMode serverMode;

    // Map to hold the multiple listeners for each activity
    private HashMap<Activity, Set<Ralnevan.PlatformListener>> listenersByActivity;

    /**
     * Assigned in initialize from the region. Every lifecycle and dialog method of this class
     * calls it without a null check, so none of them may run before initialize.
     */
    private Controller controller;

    /**
     * Activity object for the target application
     */
    Activity activity;

    /**
     * An int flag, 0 or 1. It becomes 1 only when ralnevan_config.xml has an
     * isPlayableWithoutLogin entry whose text is exactly "true", with no surrounding spaces.
     */
    private int playableWithoutLogin = 0;

    /**
     * Request code
     */
    private int requestCode = -1;

    /**
     * Starts as RALNEVAN. loadMarketCode overwrites it during initialize with the value read from
     * billing_config.xml or with the region default.
     */
    private Ralnevan.MarketCode marketCode = Ralnevan.MarketCode.RALNEVAN;

    /**
     * AppAdForce Ad Manager
     */
    private AdManager adManager = null;

    /**
     * Guards sendConversion so the launch conversion goes out at most once for this instance.
     */
    private boolean conversionSent = false;

    /**
     * Set at the very start of the UI-thread setup. isInitialized can therefore return true while
     * started is still false and setup is still running.
     */
    private boolean initialized = false;

    /**
     * Set only by onInitialized. isReady needs both this flag and started.
     */
    private boolean ready = false;

    private int bucketId;

    /**
     * Creates a new instance
     */
    GameSettings() {
    }

    /**
     * Replaces any existing instance without a check. Listeners, flags and identifiers held by the
     * old object are no longer reachable through getInstance.
     */
    public static GameSettings create() {
        instance = new GameSettings();
        return instance;
    }

    /**
     * True from the first create() call onward. The shown code never clears the instance.
     */
    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * Gets instance of this class
     *
     * @return the instance, or null if it is not created yet
     */
    public static GameSettings getInstance() {
        // Logs with a fresh IllegalStateException so the log shows the caller's stack, but nothing
        // is thrown. Callers get null and must handle it themselves.
        if (instance == null) {
            Logger.info("Platform", "Platform's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }

    /**
     * Returns 0 when the app has no drawable with that name, as getResourceId explains.
     */
    public static int getCoinDrawableId() {
        return getResourceId("ralnevan_coin_white", "drawable");
    }

    /**
     * Looks up the name in the activity held by ActivityStateManager, not in this.activity.
     * Resources.getIdentifier returns 0 for an unknown name; that 0 is logged and returned to the
     * caller unchanged.
     */
    private static int getResourceId(String resourceName, String resourceType) {
        Activity activity = ActivityStateManager.getInstance().getActivity();
        int resourceId = activity.getResources().getIdentifier(resourceName, resourceType, activity.getPackageName());
        if (resourceId == 0) {
            Logger.warn("Platform", "Could not found resource id for " + resourceName + ":" + resourceType + ":"
                    + activity.getPackageName());
        }
        return resourceId;
    }

    /**
     * Initialize platform component.
     *
     * @param theActivity
     * @param theAppId
     * @param theRegion
     * @param theServerMode
     * @param consumerKey
     * @param consumerSecret
     * @param showSplash
     */
    public final void initialize(final Activity theActivity, final String theAppId, final Ralnevan.Region theRegion,
            final Ralnevan.ServerMode theServerMode, String consumerKey, String consumerSecret, boolean showSplash) {
        // The latch starts at 1 and lets the calling thread block until the UI-thread setup counts
        // it down. When initialize is itself called on the UI thread, runOnUiThread runs the
        // Runnable at once, so the count is already 0 when await is reached.
        try {
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // Run on Main UI Thread
            theActivity.runOnUiThread(new Runnable() {

                // The whole setup runs on the main thread. region and serverMode are stored first
                // because registerPushNotifications, called further down, reads those fields
                // rather than the parameters.
                @Override
                public final void run() {
                    activity = theActivity;
                    appId = theAppId;
                    serverMode = theServerMode;
                    region = theRegion;
                    initialized = true;

                    // Chooses the localized string table. Regions other than JP and KR only log an
                    // error and keep whatever table was set before.
                    switch (theRegion) {
                        case JP:
                            StringResources.setResources(JpConfig.getResources());
                            break;

                        case KR:
                            StringResources.setResources(KrConfig.getResources());
                            break;

                        default:
                            Logger.error("Platform", "unknown region:" + theRegion);
                            break;
                    }
                    // Get MAC Address.
                    try {
                        // A missing ACCESS_WIFI_STATE permission shows up as a SecurityException.
                        // It is logged and macAddress stays null.
                        WifiManager wm = (WifiManager) theActivity.getSystemService(Context.WIFI_SERVICE);
                        macAddress = wm.getConnectionInfo().getMacAddress();
                    } catch (SecurityException e) {
                        Logger
                                .info("Platform",
                                        "Could not get MAC Address.  The app does not have ACCESS_WIFI_STATE permission.");
                        Logger.verbose("Platform", "The exception is:", e);
                    }
                    // A null MAC becomes "", so the fallbacks below and the getter never see null.
                    if (macAddress == null) {
                        macAddress = "";
                    }

                    // Get Device ID.
                    String tmDevice = null;
                    // deviceId is chosen in this order: telephony device ID, then a non-empty MAC,
                    // then a fixed literal. For example, with no READ_PHONE_STATE permission and
                    // MAC "aa:bb", deviceId becomes "aa:bb".
                    try {
                        final TelephonyManager tm = (TelephonyManager) theActivity
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        tmDevice = tm.getDeviceId();
                    } catch (SecurityException e) {
                        Logger
                                .info("Platform",
                                        "Could not get device ID.  The app does not have READ_PHONE_STATE permission.");
                        Logger.verbose("Platform", "The exception is:", e);
                    }
                    if (tmDevice != null) {
                        deviceId = tmDevice;
                    } else if (macAddress != null && macAddress.length() > 0) {
                        deviceId = macAddress;
                    } else {
                        Logger.warn("Platform", "device has no Telephony or Wifi id");
                        deviceId = "DEAD-BEEF";
                    }

                    // Calculate uuid.
                    if (theRegion == Ralnevan.Region.JP) {
                        // For JP only, the telephony ID is read a second time, and a name-based
                        // UUID (UUID.nameUUIDFromBytes hashes with MD5) is built from a prefixed
                        // source. The "imei:" and "mac:" prefixes keep the two sources from
                        // producing the same input, and the same ID always gives the same UUID.
                        String imei = null;
                        try {
                            final TelephonyManager tm = (TelephonyManager) theActivity
                                    .getSystemService(Context.TELEPHONY_SERVICE);
                            imei = tm.getDeviceId();
                        } catch (SecurityException e) {
                            Logger
                                    .info("Platform",
                                            "Could not get device ID.  The app does not have READ_PHONE_STATE permission.");
                            Logger.verbose("Platform", "The exception is:", e);
                        }
                        if (imei != null) {
                            // String.getBytes uses the platform default charset. The UUID is
                            // stable for a given ID as long as that charset is the same.
                            uuid = UUID.nameUUIDFromBytes(("imei:" + imei).getBytes()).toString();
                        } else if (macAddress != null && macAddress.length() > 0) {
                            uuid = UUID.nameUUIDFromBytes(("mac:" + macAddress).getBytes()).toString();
                        } else {
                            // Neither hardware ID is available, so the UUID comes from
                            // IdGenerator. A null string there leaves uuid as "" after logging an
                            // error.
                            String id = IdGenerator.getInstance().getUuid().toString();

                            if (id == null) {
                                Logger.error("Platform", "Unexpected error:UUID is null.");
                                uuid = "";
                            } else {
                                uuid = id;
                            }
                        }
                    } else {
                        // Every region other than JP stores "", so getUuid never returns null once
                        // setup has finished.
                        uuid = "";
                    }

                    // Get carrier name.
                    final TelephonyManager tm = (TelephonyManager) theActivity
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // A null or empty carrier name, as on a device without a SIM, is stored as
                    // "unknown".
                    String operator = tm.getNetworkOperatorName();
                    if (operator != null && operator.length() > 0) {
                        operatorName = operator;
                    } else {
                        operatorName = "unknown";
                    }

                    // Calculate application version.
                    String packageName = theActivity.getPackageName();
                    Logger.debug("Platform", "calcAppVersion:Application's package name=" + packageName);
                    // If the package cannot be found, versionCode keeps its field default of 0 and
                    // versionName stays null.
                    try {
                        PackageManager packageManager = theActivity.getPackageManager();
                        PackageInfo packInfo = packageManager.getPackageInfo(packageName,
                                PackageManager.GET_META_DATA);
                        versionCode = packInfo.versionCode;
                        versionName = packInfo.versionName;
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        Logger.warn("Platform", "AppVersion error:" + packageName, nnfe);
                    }
                    Logger.debug("Platform", "calcAppVersion:Application version=" + versionCode);

                    // Calculate market code.
                    loadMarketCode(theActivity, theRegion);

                    // Get ANDROID_ID
                    androidId = Settings.Secure.getString(theActivity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // ANDROID_ID is normalized to "" when Settings returns null.
                    if (androidId == null) {
                        androidId = "";
                    }

                    // Must come after region and serverMode are stored. It reads
                    // ralnevan_config.xml itself, so that file is read twice during initialize.
                    registerPushNotifications();

                    // Uses the activity from ActivityStateManager, not theActivity. A missing or
                    // unparsable file gives null, and the flag then keeps its value of 0.
                    Map<String, String> configMap = loadConfigMap(ActivityStateManager.getInstance().getActivity(),
                                                                  "ralnevan_config.xml");
                    if (configMap != null) {
                        if (configMap.containsKey("isPlayableWithoutLogin")
                                && configMap.get("isPlayableWithoutLogin").equals("true")) {
                            // Writes through the static instance rather than through this object
                            // directly.
                            GameSettings.getInstance().playableWithoutLogin = 1;
                        }
                    }

                    ActivityHolder.initialize();

                    // Prepare Maps
                    listenersByActivity = new HashMap<Activity, Set<Ralnevan.PlatformListener>>();

                    // Selects the lifecycle controller. A region with no case here leaves
                    // controller null.
                    switch (theRegion) {
                        case JP:
                            controller = new JpController(activity);
                            break;
                        case KR:
                            controller = new JpController(activity);
                            break;
                        default:
                            Logger.error("Platform", "unknown region:" + theRegion);
                            break;
                    }
                    // started stays false throughout the rest of setup. It becomes true only once
                    // every step below has returned.
                    started = false;

                    //
                    // Initialize UserSession object
                    //
                    UserSession.getInstance().setConsumerInfo(consumerKey, consumerSecret);


                    // Setup ServerConfig
                    switch (theRegion) {
                        // Installs the global ServerConfig for the region and passes it the server
                        // mode. The region checks, startAnalytics and sendConversion read it
                        // later, and its getters can throw SDKException.
                        case JP:
                            JpServerConfig jpConfig = new JpServerConfig();
                            jpConfig.setServerMode(serverMode);
                            ServerConfig.setInstance(jpConfig);
                            break;

                        case KR:
                            KoreaServerConfig krConfig = new KoreaServerConfig();
                            krConfig.setServerMode(serverMode);
                            ServerConfig.setInstance(krConfig);
                            break;

                        default:
                            Logger.error("Platform", region.name() + " is not implemented yet.");
                            break;
                    }

                    // Only JP and KR get a login controller, dialog handlers and, for JP, an
                    // AdManager. Any other region only logs.
                    if (theRegion != Ralnevan.Region.JP && theRegion != Ralnevan.Region.KR) {
                        Logger.error("Platform", "Region:" + region.name() + " is not implemented yet.");

                    } else {
                        // Initialize LoginController
                        try {
                            final JPLoginController loginController = new JPLoginController();

                            // For JP, the advertising ID is requested asynchronously. When it
                            // arrives, the idfa is stored ("" for null), and cookie setup plus the
                            // initialize report are posted to the UI thread, whatever thread
                            // delivered the ID.
                            if(theRegion == Ralnevan.Region.JP) {
                                AdIdHelper.requestAdId(GameSettings.this.activity, new AdIdHelper.OnCompleteListener() {
                                    @Override
                                    public void onAdIdReceived(String adId) {
                                        Logger.verbose("Platform", "getAdvertisingInfo for reportInitializeWithHttpClient");
                                        if (adId == null) {
                                            DeviceInfo.setIdfa("");
                                        } else {
                                            DeviceInfo.setIdfa(adId);
                                        }
                                        GameSettings.this.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loginController.setSdkCookies();
                                                loginController.reportInitialize();
                                            }
                                        });
                                    }
                                });
                            }

                            // Stores the consumer key and secret statically for the login
                            // controller, apart from the UserSession copy set above.
                            JPLoginController.setConsumerInfo(consumerKey, consumerSecret);
                            // Looks up the splash layout only when asked to. A missing layout
                            // gives id 0, as the comment below says.
                            if (showSplash) {
                                GameSettings.getInstance();
                                // The splash layout is looked up by name. If the app has no
                                // "ralnevan_splash" layout resource, getResourceId logs a warning
                                // and 0 is passed on.
                                loginController.showSplashScreen(GameSettings.getResourceId("ralnevan_splash", "layout"));
                            }
                            // Registers the login controller that onResume later fetches through
                            // LoginControllerBase.getInstance.
                            LoginControllerBase.setInstance(loginController);

                            // Initialize AlertDialogManager
                            AlertDialogManager.setHandler(new JpHandler());

                            // Initialize NicknameDialog
                            NicknameDialog.setController(new JpWebDialogController());

                        } catch (SDKException e) {
                            // An SDKException from any step in this try is logged, and setup
                            // continues. Steps after the failing one, such as the handler
                            // registrations, are then skipped.
                            Logger.warn("Platform", "initialize error:", e);
                        }

                        // Initialize Ad Manager
                        if (theRegion == Ralnevan.Region.JP
                                && (theServerMode == Ralnevan.ServerMode.PRODUCTION
                                        || theServerMode == Ralnevan.ServerMode.RESERVED0 || theServerMode == Ralnevan.ServerMode.RESERVED1)) {
                            // An AdManager exists only for JP with PRODUCTION, RESERVED0 or
                            // RESERVED1. In every other case it stays null, and sendConversion and
                            // sendUserId do nothing.
                            adManager = new AdManager(theActivity);
                        }
                    }

                    // Log environment settings.
                    Logger.info("Platform", "Client Type:\t" + BuildInfo.getTarget());
                    Logger.info("Platform", "SDK Version:\t" + BuildInfo.getSdkVersion());
                    Logger.info("Platform", "Build Hash:\t\t" + BuildInfo.getBuildHash());
                    Logger.info("Platform", "Server Mode:\t" + theServerMode + "(" + theServerMode.ordinal() + ")");
                    Logger.info("Platform", "App ID:\t\t\t" + theAppId);
                    Logger.info("Platform", "OS Type:\t\tandroid");

                    // Set last, so isStarted and isReady report true only after the full setup has
                    // run.
                    started = true;

                    // Releases the thread blocked in await below.
                    countDownLatch.countDown();
                }
            });
            // Blocks the caller until the UI-thread setup has counted down.
            countDownLatch.await();
        } catch (InterruptedException e) {
            // On interruption the stack trace is printed and initialize returns early, while the
            // posted setup may still be pending or running.
            e.printStackTrace();
        }
    }

    /**
     * Needs the ServerConfig installed by initialize. The advertising ID request runs
     * independently and only updates DeviceInfo. The reporter uses this.activity's application
     * context, while the heartbeat is registered on finalActivity.
     */
    public final void startAnalytics(Activity finalActivity) {
        //
        // Start analytics feature
        //
        AdIdHelper.requestAdId(this.activity, new AdIdHelper.OnCompleteListener() {
            @Override
            public void onAdIdReceived(String adId) {
                Logger.verbose("Platform", "getAdvertisingInfo for AnalyticsEvent");
                if(adId == null) {
                    DeviceInfo.setIdfa("");
                }
                else {
                    DeviceInfo.setIdfa(adId);
                }
            }
        });

        String analyticsUrl;
        try {
            // A null or empty analytics URL means the server has no analytics, and neither the
            // reporter nor the heartbeat is started. An SDKException from ServerConfig also leaves
            // both off.
            analyticsUrl = ServerConfig.getInstance().getAnalyticsUrl();
            if (analyticsUrl != null && analyticsUrl.length() > 0) {
                EventReporter.initialize(this.activity.getApplicationContext(), analyticsUrl);
                HeartbeatController.register(finalActivity);
                // Starts the heartbeat right away. onResume calls start again later whenever a
                // HeartbeatController exists.
                HeartbeatController.getInstance().start();
            } else {
                Logger.verbose("Platform", "The server doesn't support analytics.");
            }
        } catch (SDKException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * True only after initialize's UI-thread setup has finished.
     */
    public final boolean isStarted() {
        return started;
    }

    /**
     * Gets appId
     *
     * @return appId
     */
    public final String getAppId() {
        return appId;
    }

    /**
     * Reads the package from the component of the activity held by ActivityStateManager, not from
     * this.activity.
     */
    public static String getPackageName() {
        Activity activity = ActivityStateManager.getInstance().getActivity();
        return activity.getComponentName().getPackageName();
    }

    /**
     * Returns the Android ID
     *
     * @return Android ID
     */
    public final String getAndroidId() {
        return androidId;
    }

    /**
     * Returns device ID.
     *
     * @return Device ID.
     */
    public final String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the network operator name
     *
     * @return Network operator
     */
    public final String getOperatorName() {
        return operatorName;
    }

    /**
     * @return Mac address
     */
    public final String getMacAddress() {
        return macAddress;
    }

    /**
     * Returns "" outside JP, and null before initialize has run.
     */
    public final String getUuid() {
        return uuid;
    }

    /**
     * Return the SDK version
     *
     * @return SDK version
     */
    public static String getSdkVersion() {
        return BuildInfo.getSdkVersion();
    }

    /**
     * Return the application version code
     *
     * @return Version
     */
    public final int getVersionCode() {
        return this.versionCode;
    }

    /**
     * Return the version name. This value is used for game — 1.0, 1.1 etc..
     *
     * @return Version name
     */
    public final String getVersionName() {
        return this.versionName;
    }

    /**
     * Returns operating system name
     */
    public static String getOsName() {
        return "Android";
    }

    /**
     * Returns device model name
     */
    public static String getDeviceModel() {
        // Build.DEVICE is the device code name, not the marketing model string held in
        // Build.MODEL.
        return Build.DEVICE;
    }

    /**
     * Returns client CPU ABI
     */
    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Return the operating system version
     *
     * @return OS version
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Adds a platform listener object for the activity.
     *
     * @param listener
     */
    public final synchronized void addPlatformListener(final Activity activity,
            Ralnevan.PlatformListener listener) {
        // A null listener is rejected with an exception. The activity is used only as a map key,
        // so any activity, even one never passed to initialize, gets its own set.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }

        // Needs listenersByActivity, which initialize creates. Called earlier, this line throws a
        // NullPointerException.
        Set<Ralnevan.PlatformListener> container = listenersByActivity.get(activity);
        if (container == null) {
            container = new HashSet<Ralnevan.PlatformListener>();
            listenersByActivity.put(activity, container);
        }

        // HashSet.add would already ignore a duplicate. This explicit check exists so that the
        // skipped duplicate is logged.
        if (container.contains(listener)) {
            Logger.warn("Platform", "Skipping duplicated addPlatformListener(" + activity + ", " + listener);
            return;
        }
        container.add(listener);
    }

    /**
     * Returns a set of platform listener.
     */
    public final synchronized Set<Ralnevan.PlatformListener> getPlatformListeners() {
        // Picks the set of the activity currently held by ActivityStateManager. It returns a new
        // HashSet, so callers can iterate it while listeners are added or removed. The result is
        // never null: when not initialized or nothing is registered, it is empty.
        Set<Ralnevan.PlatformListener> container = null;
        if(isInitialized()) {
            container = listenersByActivity.get(ActivityStateManager.getInstance().getActivity());
            if (container == null) {
                Logger.warn("Platform", "Please setup login listener.");
            }
        } else {
            Logger.warn("Platform", "Please initialize Ralnevan.");

        }
        // Return a copy of the listener set.
        Set<Ralnevan.PlatformListener> result = new HashSet<Ralnevan.PlatformListener>();

        if (container != null) {
            result.addAll(container);
        }
        return result;
    }

    /**
     * An unknown activity only logs a warning. Removing a listener that is not in the set changes
     * nothing and logs nothing.
     */
    public final synchronized void removePlatformListener(Activity activity,
                                                          final Ralnevan.PlatformListener listener) {
        try {
            Set<Ralnevan.PlatformListener> container = listenersByActivity.get(activity);
            if (container == null) {
                Logger.warn("Platform", "The activity(" + activity + ") is not handled in Ralnevan Native SDK.");
                return;
            }
            container.remove(listener);
        } catch (Exception e) {
            Logger.error("Platform", "json serialize error:" + e.getMessage());
        }
    }

    /**
     * Drops the activity's whole set in one step and logs each listener it held. An activity never
     * registered produces a warning only.
     */
    private synchronized void clearActivityListeners(Activity activity) {
        Set<Ralnevan.PlatformListener> listeners = listenersByActivity.remove(activity);
        if (listeners == null) {
            Logger.warn("Platform", "We could not find the activity to remove:" + activity);
        } else {
            for (Ralnevan.PlatformListener listener : listeners) {
                Logger.debug("Platform", "REMOVED: " + listener);
            }
        }
    }

    /**
     * Notifies all listeners that the splash screen has completed.
     */
    public final void notifySplashComplete() {
        // Calls every listener of every activity. A listener registered under two activities sits
        // in two sets and so receives onSplashComplete twice.
        for (Set<Ralnevan.PlatformListener> listeners : listenersByActivity.values()) {
            for (Ralnevan.PlatformListener listener : listeners) {
                listener.onSplashComplete();
            }
        }
    }

    /**
     * Returns whether the current server is Japan server or not.
     *
     * @return true if the server is Japan. false otherwise.
     */
    public static boolean isJapanRegion() {
        // Reads the region from the global ServerConfig, not from this.region. It answers false
        // when ServerConfig is not set, because the SDKException is logged and swallowed.
        boolean isJapan = false;
        try {
            if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.JP) {
                isJapan = true;
            }
        } catch (SDKException e) {
            Logger.warn("Platform", "Ralnevan system is not initialized.", e);
        }
        return isJapan;
    }

    /**
     * Returns whether the current server is Korean server or not.
     *
     * @return true if the server is Korea. false otherwise.
     */
    public static boolean isKoreaRegion() {
        // Same pattern as isJapanRegion: false whenever ServerConfig throws SDKException.
        boolean isKorea = false;
        try {
            if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.KR) {
                isKorea = true;
            }
        } catch (SDKException e) {
            Logger.warn("Platform", "Ralnevan system is not initialized.", e);
        }
        return isKorea;
    }

    /**
     * Returns whether the current server is US server or not.
     *
     * @return true if the server is US. false otherwise.
     */
    public static boolean isUsRegion() {
        // Same pattern as isJapanRegion, checking for US.
        boolean isUs = false;
        try {
            if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.US) {
                isUs = true;
            }
        } catch (SDKException e) {
            Logger.warn("Platform", "Ralnevan system is not initialized.", e);
        }
        return isUs;
    }

    /**
     * App launch event should be sent only once by Application lifecycle.
     */
    public final void sendConversion() {

        // Sends at most once per GameSettings instance. conversionSent is set only after
        // sendConversionForRalnevan returns, so an SDKException from ServerConfig leaves it false
        // and a later call tries again.
        if (this.adManager != null && !conversionSent) {
            try {
                // Builds the launch URL from the SP web base URL, appId and the DuidToken device
                // ID. For example, base "B" and appId "123" give
                // "B/_aff_app_launch?app_id=123&sdk_device_id=" followed by that ID.
                String baseUrl = ServerConfig.getInstance().getSpWebBaseUrl();
                String conversionUrl = baseUrl + "/_aff_app_launch?app_id=" + appId + "&sdk_device_id="
                        + DuidToken.getDeviceId();

                Logger.verbose("Platform", "sendConversionForRalnevan: " + conversionUrl);
                // The second argument is appId + "a" + suffix. For appId "123" this is "123a" in
                // PRODUCTION and "123a.dev" for RESERVED0 or RESERVED1, the other modes that
                // create an AdManager.
                String suffix = ".dev";
                if (serverMode == Ralnevan.ServerMode.PRODUCTION) {
                    suffix = "";
                }
                this.adManager.sendConversionForRalnevan(conversionUrl, appId + "a" + suffix);
                conversionSent = true;
            } catch (SDKException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Call this method to send userId to AppAdForce.
     */
    public final void sendUserId() {
        // The user ID is logged even when nothing is sent. Sending needs both an AdManager (JP
        // production-type modes only) and a non-null user ID.
        UserSession session = UserSession.getInstance();
        String userId = session.getUserId();
        Logger.verbose("Platform", "sendUserIdForRalnevan: [" + userId + "]");
        if (this.adManager != null && userId != null) {
            this.adManager.sendUserIdForRalnevan(userId);
        }
    }

    public final void showDialog(Service.OnDialogComplete callback) throws SDKException {
        // Each dialog method passes straight to the region controller, and an SDKException from it
        // reaches the caller unchanged.
        controller.showDialog(callback);
    }

    public final void showSecondaryDialog(Service.OnDialogComplete callback) throws SDKException {
        controller.showSecondaryDialog(callback);
    }

    public final void showNamedDialog(String name, Service.OnDialogComplete callback) throws SDKException {
        controller.showNamedDialog(name, callback);
    }

    /**
     * Get the platform marketCode. By default, this method returns MarketCode value picked out from
     * billing_config.xml file.
     *
     * @return the platform marketCode
     */
    public final Ralnevan.MarketCode getMarketCode() {
        // Gives the value chosen by loadMarketCode during initialize, or RALNEVAN before that.
        return this.marketCode;
    }

    /*
     * Reads the market code from billing_config.xml in the assets. If it cannot be read, a default value according to
     * the region is set.
     */
    private void loadMarketCode(Activity activity, Ralnevan.Region region) {

        // Set default value
        Ralnevan.MarketCode defaultMarketCode = Ralnevan.MarketCode.RALNEVAN;
        // KR defaults to DAUM and every other region to RALNEVAN. The default is used when
        // billing_config.xml is missing, when the parser cannot take it, or when reading it fails.
        // In the last case the default replaces any market code already read.
        switch(region) {
            case KR:
                defaultMarketCode = Ralnevan.MarketCode.DAUM;
                break;

            case JP:
            default:
                defaultMarketCode = Ralnevan.MarketCode.RALNEVAN;
                break;

        }
        // XMLPullParser
        XmlPullParser parser = Xml.newPullParser();

        // Read marketCode from AssetManager.
        AssetManager manager = activity.getResources().getAssets();
        // A missing asset sets the region default and returns before the parser is used, so there
        // is no reader to close.
        InputStream inputStream = null;
        try {
            inputStream = manager.open("billing_config.xml");
        } catch (IOException e) {
            Logger.verbose("Platform", "Billing configuration file not found.", e);
            this.marketCode = defaultMarketCode;
            return;
        }

        // InputStreamReader without a charset decodes with the platform default charset.
        InputStreamReader inputReader = new InputStreamReader(inputStream);
        try {
            // If the reader cannot be handed to the parser, the default is used and the reader is
            // closed before returning, since the finally below is not reached on this path.
            parser.setInput(inputReader);
        } catch (XmlPullParserException e) {
            Logger.verbose("Platform", "Billing configuration file parse error.", e);
            this.marketCode = defaultMarketCode;
            closeQuietly(inputReader);
            return;
        }
        try {
            String lastTag = "";
            // The loop remembers the name of the most recent start tag and passes any non-blank
            // text under marketCode, untrimmed, to MarketCode.fromString. If several marketCode
            // elements appear, the last one wins.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        lastTag = parser.getName();
                        break;
                    }
                    case XmlPullParser.TEXT: {
                        String text = parser.getText();
                        if (text.trim().length() == 0) {
                            break;
                        }
                        if (lastTag.equals("marketCode")) {
                            this.marketCode = Ralnevan.MarketCode.fromString(text);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by fromString, replaces the market code with the
            // region default.
            Logger.warn("Platform", "Billing configuration file parse error.", e);
            this.marketCode = defaultMarketCode;
            return;
        } finally {
            // Closing the reader also closes the asset stream, on both the success and the
            // exception path.
            closeQuietly(inputReader);
        }

        // Logged only when parsing succeeded. The failure paths return before reaching it.
        Logger.debug("Platform", "calcMarketCode:Application's market code=" + this.marketCode);
    }

    /**
     * Returns 1 when ralnevan_config.xml allowed play without login, 0 otherwise.
     */
    public final int getPlayableWithoutLogin() {
        return playableWithoutLogin;
    }

    // =========================================================================
    // Support activities and listener objects
    // =========================================================================

    public final void onCreate(Activity theActivity) {
        // Lifecycle calls are passed to the region controller unchanged. They need initialize to
        // have set the controller.
        controller.onCreate(theActivity);
    }

    public final void onStart(Activity theActivity) {
        controller.onStart(theActivity);
    }

    public final void onStop(Activity theActivity) {
        controller.onStop(theActivity);
    }

    /**
     * Update notification badge and get latest logged-in status.
     *
     * @param theActivity
     *            The activity which call onResume().
     */
    public final void onResume(Activity theActivity) {
        // Runs in this order: login controller resume, badge update, controller resume, heartbeat
        // restart. A failure in either of the first two is logged and does not stop the steps
        // after it.
        try {
            LoginControllerBase loginController = LoginControllerBase.getInstance();
            loginController.onResume();
        } catch (SDKException e) {
            Logger.error("Platform", "LoginController.onResume() failure.");
        }
        try {
            NotificationBadge notificationBadge = NotificationBadge.getInstance();
            notificationBadge.update();
        } catch (RuntimeException e) {
            Logger.debug("Platform", "Could not update notification badge.");
        }
        controller.onResume(theActivity);
        // HeartbeatController.getInstance can return null, for example when startAnalytics never
        // registered one, and then no heartbeat is started.
        HeartbeatController heartbeatController = HeartbeatController.getInstance();
        if (heartbeatController != null) {
            heartbeatController.start();
        }
    }

    public final void onPause(Activity theActivity) {
        controller.onPause(theActivity);
    }

    /**
     * Listeners for the activity are dropped before the controller handles the destroy.
     */
    public final void onDestroy(Activity theActivity) {
        // Cleanup
        clearActivityListeners(theActivity);
        controller.onDestroy(theActivity);
    }

    public final void onRestart(Activity theActivity) {
        controller.onRestart(theActivity);
        // Registration runs again on every restart, reading ralnevan_config.xml again.
        registerPushNotifications();
    }

    public final void onNewIntent(Activity theActivity) {
        controller.onNewIntent(theActivity);
    }

    /**
     * Returns true for one fixed Build.MODEL string only, and only when the key is MENU and the
     * FLAG_LONG_PRESS bit is set. A short MENU press on that model has the bit clear and gives
     * false.
     */
    public static boolean isLongPressMenuSuppressed(KeyEvent event) {
        final String androidModel = Build.MODEL;
        final String samsungModel = "SC-03D";

        if (androidModel.equals(samsungModel)) {
            if (((event.getKeyCode() == KeyEvent.KEYCODE_MENU))) {
                if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
                    Logger.debug("Platform", androidModel + ":Suppressing LONG PRESS MENU key event.");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Region-specific behaviour behind GameSettings. The lifecycle methods mirror the GameSettings
     * methods of the same names, and the dialog methods may throw SDKException, which GameSettings
     * passes on.
     */
    public static interface Controller {

        void onCreate(Activity theActivity);

        void onStart(Activity theActivity);

        void onStop(Activity theActivity);

        void onResume(Activity theActivity);

        void onPause(Activity theActivity);

        void onRestart(Activity theActivity);

        void onNewIntent(Activity theActivity);

        void onDestroy(Activity theActivity);

        void showDialog(Service.OnDialogComplete callback) throws SDKException;

        void showSecondaryDialog(Service.OnDialogComplete callback) throws SDKException;

        void showNamedDialog(String name, Service.OnDialogComplete callback) throws SDKException;

    }

    /**
     * Reads an asset shaped like a resources file, where each <string name="key">value</string>
     * element becomes a map entry. It returns null when the context or its assets are null, when
     * the file is missing, or when parsing fails. A file with no usable entries gives an empty
     * map.
     */
    private static Map<String, String> loadConfigMap(Context context, String file) {
        String lastTag = "";
        Map<String, String> config = null;
        XmlPullParser parser = Xml.newPullParser();

        if (context != null && context.getResources() != null && context.getResources().getAssets() != null) {

            AssetManager manager = context.getResources().getAssets();
            InputStream inputStream = null;
            try {
                inputStream = manager.open(file);
            } catch (IOException e) {
                Logger.verbose("Platform", "File not found:" + file, e);
                return null;
            }
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            try {
                parser.setInput(inputReader);
            } catch (XmlPullParserException e) {
                Logger.verbose("Platform", "File parse error:" + file, e);
                closeQuietly(inputReader);
                return null;
            }
            try {
                // Handle " string " tag.
                int elementDepth = 0;

                // The map is created before the loop. If parsing throws part way through, config
                // is set back to null, so partial results are never returned.
                config = new HashMap<String, String>();

                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                        case XmlPullParser.START_TAG: {
                            // Only elements named string count, and only their name attribute is
                            // used as the key. A string element without a name leaves lastTag null
                            // and elementDepth unchanged.
                            if (parser.getName().equals("string")) {
                                lastTag = parser.getAttributeValue(null, "name");
                                if (lastTag != null) {
                                    elementDepth = parser.getDepth();
                                }
                            }
                            break;
                        }
                        case XmlPullParser.TEXT: {

                            // make sure the TEXT event node is <String> tag children
                            if (parser.getDepth() == elementDepth) {
                                // For <resources><string name="a">x</string></resources>, the
                                // start tag and its text both sit at depth 2, so a=x is stored.
                                // Whitespace between elements at depth 1 fails the depth test.
                                String value = parser.getText();

                                // ignore a blank key
                                if (lastTag != null && lastTag.trim().length() != 0) {
                                    Logger.verbose("Platform", "new key-value:" + lastTag + ":" + value);
                                    // Values are stored untrimmed. A key that appears twice keeps
                                    // its last value, since HashMap.put replaces.
                                    config.put(lastTag, value);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn("Platform", "File parse error:" + file, e);
                config = null;
            } finally {
                closeQuietly(inputReader);
            }
        } else {
            Logger.verbose("Platform", "Application assets is null");
        }
        return config;
    }

    /**
     * Closes an asset reader, and with it the asset stream.
     */
    private static void closeQuietly(InputStreamReader reader) {
        // An IOException on close is ignored because the reader was only read from.
        try {
            reader.close();
        } catch (IOException e) {
            // nothing was written, so nothing is lost.
        }
    }

    public final void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }


    /**
     * Register remote notifications. 1. Retrieve SENDER_ID from ralnevan_config.xml file. 2. Register remote notification
     */
    private void registerPushNotifications() {
        // The sender ID comes from the c2dm_sender_id entry of ralnevan_config.xml when present,
        // even if that value is empty. Otherwise SANDBOX selects the sandbox value and every other
        // mode the production value. Regions other than JP and KR send "".
        Activity activity = ActivityStateManager.getInstance().getActivity();
        String senderId = "";

        // Uses the activity held by ActivityStateManager for both the config and the registration
        // intent.
        Map<String, String> config = loadConfigMap(activity, "ralnevan_config.xml");
        if (config != null && config.containsKey("c2dm_sender_id")) {
            // Load SENDER_ID from XML
            senderId = config.get("c2dm_sender_id");
        }
        // Switch on server mode
        else if (serverMode == Ralnevan.ServerMode.SANDBOX) {
            if (region == Ralnevan.Region.JP) {
                senderId = "YOUR_JP_SANDBOX_SENDER_ID";
            } else if (region == Ralnevan.Region.KR) {
                senderId = "YOUR_KR_SANDBOX_SENDER_ID";
            }
        } else {
            // Production
            if (region == Ralnevan.Region.JP) {
                senderId = "YOUR_JP_SENDER_ID";
            } else if (region == Ralnevan.Region.KR) {
                senderId = "YOUR_KR_SENDER_ID";
            }
        }

        // The chosen sender ID is logged before the permission check, so it appears in the log
        // even when no registration is sent.
        Logger.debug("Platform", "GCM SenderID: " + senderId);

        final String INTENT_NAME = "com.google.android.c2dm.intent.REGISTER";
        final String REQUEST_PERMISSION = "com.google.android.c2dm.permission.RECEIVE";
        // Checks that the app's own package holds the RECEIVE permission. Without it, no intent is
        // sent.
        if (activity.getPackageManager().checkPermission(REQUEST_PERMISSION, activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            Logger.warn("Platform", "permission for remote notification is not configured.");
            return;
        }

        // Sent to the com.google.android.gms package. The "app" extra is an immutable broadcast
        // PendingIntent, which carries the identity of the app that created it, and "sender"
        // carries the chosen ID.
        Intent regIntent = new Intent(INTENT_NAME);
        regIntent.setPackage("com.google.android.gms");
        regIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        regIntent.putExtra("sender", senderId);
        activity.startService(regIntent);
    }
    /**
     * True from the start of initialize's UI-thread setup onward. It does not show whether that
     * setup has finished.
     */
    public final boolean isInitialized(){
        return initialized;
    }

    /**
     * Bucket of the internal debug configuration ("BucketID").
     */
    public final void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    /**
     * Replaces the activity used by startAnalytics and by the JP advertising ID callback, which
     * reads this field only when it runs. The controller keeps the activity it was built with.
     */
    public final void setRootActivity(Activity rootActivity) {
        this.activity = rootActivity;
    }

    /**
     * Marks the system ready: Ralnevan calls it as the last step of initialization.
     */
    public final void onInitialized() {
        ready = true;
    }

    public final boolean isReady() {
        // Needs both onInitialized and the end of initialize. For example, onInitialized having
        // run while setup is still underway gives false.
        return ready && started;
    }

    /**
     * Whether the SDK runs inside a game engine plug-in, which names itself through the
     * RalnevanSDKType resource (BuildInfo's target is "native" otherwise).
     */
    public static boolean isPluginMode() {
        // A null target counts as not plug-in mode.
        String target = BuildInfo.getTarget();
        return target != null && !"native".equals(target);
    }

    /**
     * Uses the JVM default locale's toString form, such as language_COUNTRY.
     */
    public final String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * The Google Play market with in-app billing v3, told apart in the market's short name.
     */
    public static boolean isAmDbEnabled() {
        // Delegates the check entirely to GoogleInAppBillingV3Controller.
        return GoogleInAppBillingV3Controller.isEnabled();
    }


    public static String getEnvironmentKey(Ralnevan.Region region, Ralnevan.ServerMode mode){

        // The key is a region prefix followed by a mode suffix. An unknown region adds no prefix,
        // so the result is just the suffix, for example "prod_service".
        StringBuffer environmentKey = new StringBuffer();

        switch(region){
            case JP:
                environmentKey.append("jp_");
                break;
            case KR:
                environmentKey.append("kr_");
                break;
            case US:
                environmentKey.append("us_");
                break;
            default:
                Logger.error("Platform", "Unknown region:" + region);
                break;
        }

        switch (mode){
            case SANDBOX:
                environmentKey.append("prod_sandbox");
                break;
            // PRODUCTION and RESERVED3 both map to "prod_service", so the key alone does not tell
            // those two modes apart.
            case PRODUCTION:
                environmentKey.append("prod_service");
                break;
            case RESERVED0:
                environmentKey.append("dev_service");
                break;
            case RESERVED1:
                environmentKey.append("test_service");
                break;
            case RESERVED2:
                environmentKey.append("stg_service");
                break;
            case RESERVED3:
                environmentKey.append("prod_service");
                break;
            case RESERVED4:
                // RESERVED4 is the only mode that depends on the region. JP gives
                // "jp_dev_sandbox", KR gives "kr_stg_sandbox" and US gives "us_stg_sandbox".
                if(region == Ralnevan.Region.JP){
                    environmentKey.append("dev_sandbox");
                } else {
                    environmentKey.append("stg_sandbox");
                }
                break;
            case RESERVED5:
                environmentKey.append("test_sandbox");
                break;
            case RESERVED6:
                environmentKey.append("dev_sandbox");
                break;
            default:
                Logger.error("Platform", "Unknown server mode:" + mode);
                break;
        }
        // An unknown mode adds no suffix, so for example a JP region gives just "jp_".
        return environmentKey.toString();
    }

}
