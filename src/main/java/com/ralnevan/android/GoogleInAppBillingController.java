package com.ralnevan.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.ralnevan.android.iab.BillingObserver;
import com.ralnevan.android.iab.BillingRegistry;
import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.PurchaseParser;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.StringResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for Google In-app billing.
 */
public final class GoogleInAppBillingController implements BillingController {

    static String TAG = "GoogleInAppBillingController";

    // *** static ***

    public static boolean isGoogleMarket() {
        // Any NullPointerException raised while reading the market code counts as "no market
        // code", so the method answers false instead of throwing.
        try {
            Ralnevan.MarketCode code = GameSettings.getInstance().getMarketCode();
            // Both the Google Android Market code and the Daum code count as Google billing
            // markets.
            return code == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET
                || code == Ralnevan.MarketCode.DAUM;
        }
        catch (NullPointerException e) {
            // no market code available.
            return false;
        }
    }

    private static GoogleInAppBillingController instance = null;
    public static GoogleInAppBillingController createInstance() {
        // Each call replaces the held controller with a new one whose flags, queue and callback
        // map start empty; nothing from the earlier controller carries over.
        instance = new GoogleInAppBillingController();
        return instance;
    }

    public static boolean hasInstance() {
        return (instance != null);
    }

    public static GoogleInAppBillingController getInstance() {
        if (instance == null) {
            // The exception is passed only so the log shows a stack trace; the method still
            // returns null.
            Logger.info(TAG, "GoogleInAppBillingController's instance is not created yet.", new IllegalStateException());
        }
        return instance;
    }

    /**
     * Name of the private SharedPreferences file that holds unconfirmed receipts: each key is a
     * receipt's signed data and its value is the signature.
     */
    private static String PREFS_NAME = "RalnevanNativeSdkOrphanedData";

    // *** construct ***

    private GoogleInAppBillingController() {}

    // *** Billing ***

    private boolean billingSupported; // whether the terminal and market can do Google IAB.
    /**
     * checkBillingSupported resets both flags and onBillingSupportChecked sets them.
     * requestPurchase picks its branch from the pair: checked and supported sends the purchase,
     * checked alone shows "not supported", and unchecked shows "try again later".
     */
    private boolean billingChecked; // whether the checkBillingSupported was successfully finished.

    @Override
    public final void initialize(Activity activity) {
        Logger.debug(TAG, "GoogleInAppBillingController.initialize()");
        // Handler() binds to the Looper of the calling thread, so initialize has to run on a
        // thread that has one; the observer posts its callbacks through this handler.
        handler = new Handler();
        purchaseInProgress = false;
        // Registration itself happens later, when the listener is told of a front Activity through
        // onFrontActivityChanged.
        ActivityStateManager.getInstance().addListener(activityListener);
    }

    /**
     * Only register sets this flag, and no code here sets it back to false, so after the first
     * registration ensureRegistered does nothing.
     */
    private boolean registered; // whether the onPause, onResume and onDestroy are properly called.
    private Activity registeredActivity;

    private void register(Activity activity) {
        Logger.debug(TAG, "GoogleInAppBillingController.register()");

        // Registering the same Activity twice is skipped, so its observer and service are not
        // rebuilt and its connection is not rebound.
        if (registeredActivity == activity) {
            Logger.warn(TAG, "[Skip]Already registered:" + activity);
            return;
        }

        billingObserver = new BillingObserver(activity, handler);
        BillingRegistry.register(billingObserver);

        // The earlier service's market connection is unbound before it is replaced.
        if (null != billingService) {
            billingService.unbindMarketService();
        }
        billingService = new BillingService();
        billingService.attachContext(activity);

        // The check runs against the new service, and it resets both support flags. Until
        // onBillingSupportChecked answers, requestPurchase takes its "try again later" branch.
        checkBillingSupported();

        registeredActivity = activity;
        registered = true;
    }

    /**
     * If no front Activity has been seen yet, this registers with the current Activity. It is a
     * no-op while the Ralnevan system is not ready or no Activity is known, so later uses of
     * billingService can still find it null.
     */
    private void ensureRegistered() {
        if (!registered) {
            if (!Ralnevan.isSystemReady()) {
                Logger.info(TAG, "Ralnevan system is not ready.");
            }
            else {
                Logger.warn(TAG, "Some neccessary resources was not registered yet." +
                    "  Did you call Ralnevan.onResume()?");
                // Without a front-Activity event, the Activity currently known to
                // ActivityStateManager is used for registration.
                ActivityStateManager manager = ActivityStateManager.getInstance();
                if (manager == null) {
                    Logger.error(TAG, "Ralnevan system is not ready.");
                    return;
                }

                Activity activity = manager.getActivity();
                if (activity == null) {
                    Logger.error(TAG, "No activity is registered in Ralnevan system.");
                    return;
                }

                register(activity);
            }
        }
    }

    /**
     * Outside a Google market no request is started and nothing is logged. Both flags then stay
     * false, so every requestPurchase shows the "try again later" dialog and starts the check
     * again.
     */
    private void checkBillingSupported() {
        billingChecked = false;
        billingSupported = false;
        // No service yet (no Activity registered) or a false return means the request could not
        // even be started. The flags stay false, and requestPurchase keeps taking the "try again
        // later" branch.
        if (isGoogleMarket() && (billingService == null || !billingService.checkBillingSupported())) {
            Logger.error(TAG, "Cannot start checkBillingSupported.");
        }
    }

    /**
     * Called back after the billing support check finished.
     */
    public void onBillingSupportChecked(boolean result) {
        // The result is stored before billingChecked is set, so requestPurchase only treats the
        // check as finished once a result is in place.
        billingSupported = result;
        if (result) {
            Logger.info(TAG, "Google in-app billing is supported.");
        }
        else {
            Logger.warn(TAG, "Google in-app billing is not supported in this terminal.");
        }
        billingChecked = true;
    }

    public void requestPurchase(
        String productKey,
        String productIdentifier,
        String unitPrice,
        final Service.OnDialogComplete callback)
    {
        // If this call performs the first registration, register restarts the support check and
        // clears the flags. The first purchase attempt then always ends in the "try again later"
        // branch.
        ensureRegistered();

        if (billingChecked && billingSupported) {
            // For example, product key "gold100" and unit price "120" give a payload whose "key"
            // is "gold100" and whose "unitPrice" is "120".
            String data = buildPurchaseJson(productKey, unitPrice);

            Logger.debug(TAG, "OnPurchaseComplete callback registering:" + productKey);
            // Callbacks are keyed by product key. A second request for the same key replaces the
            // earlier callback, and that earlier callback is never called.
            // notifyPurchaseCompletion or purchaseRequestFailed removes the entry.
            purchaseCallbacks.put(productKey, callback);
            Logger.debug(TAG, "requestPurchase:" + data);
            billingService.requestPurchase(productIdentifier, data);
        }
        else if (billingChecked) {
            // 端末はGoogle marketからのみ購入が可能な環境であるが、利用できない
            final String msg = StringResources.get("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
            String buttonText = StringResources.get("OK");
            // Pressing OK reports a FORBIDDEN payments error and then dismisses. If the dialog
            // cannot be shown, the callback only gets onDismiss, with no error.
            try {
                AlertDialogManager.getInstance().showAlert(
                    "",
                    msg,
                    buttonText,
                    new AlertDialogManager.DialogButtonCallback() {
                        @Override
                        public void onConfirm() {
                            int statusCode = RalnevanError.STATUS_CODE_FORBIDDEN;
                            String statusMsg = "Android Market(Google Checkout)は対応している端末のみ利用することができます。";
                            Logger.verbose(TAG, msg);
                            RalnevanError error = new RalnevanError(
                                RalnevanError.PAYMENTS_SERVICE,
                                statusCode,
                                statusMsg);
                            if (callback != null) {
                                callback.onError(error);
                                callback.onDismiss();
                            }
                        }
                    });
            } catch (SDKException e) {
                Logger.warn(TAG, "showing confirm dialog error:", e);
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        }
        else {
            // The check is started again here so that a later tap on the purchase button can find
            // billingChecked set.
            checkBillingSupported();

            final String msg = StringResources.get("購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。");
            String buttonText = StringResources.get("OK");
            try {
                // This dialog follows the same pattern as the "not supported" branch: OK reports a
                // FORBIDDEN payments error and then dismisses, and a dialog failure leads only to
                // onDismiss.
                AlertDialogManager.getInstance().showAlert(
                    "",
                    msg,
                    buttonText,
                    new AlertDialogManager.DialogButtonCallback() {
                        @Override
                        public void onConfirm() {
                            int statusCode = RalnevanError.STATUS_CODE_FORBIDDEN;
                            String statusMsg = "Not logged in yet.";
                            Logger.verbose(TAG, msg);
                            RalnevanError error = new RalnevanError(
                                RalnevanError.PAYMENTS_SERVICE,
                                statusCode,
                                statusMsg);
                            if (callback != null) {
                                callback.onError(error);
                                callback.onDismiss();
                            }
                        }
                    });
            } catch (SDKException e) {
                Logger.warn(TAG, "showing confirm dialog error:", e);
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        }
    }

    /**
     * On a serialization error the failure is logged and whatever fields were already put are
     * still returned as JSON text.
     */
    private static String buildPurchaseJson(String productKey, String unitPrice) {
        JSONObject rt = new JSONObject();
        try {
            rt.put("key", productKey);
            rt.put("unitPrice", unitPrice);
        }
        catch (JSONException e) {
            Logger.warn(TAG, "json serialize error:", e);
        }
        return rt.toString();
    }

    /**
     * Purchase receipts are kept in the SharedPreferences until the server has
     * confirmed them; each receipt is deleted after sending success.
     * This method offers to resend the receipts that are still stored.
     */
    public void resendOrphanedReceipts() {
        // Only Google and Daum markets keep receipts in this file, so other markets return before
        // any registration or preference access.
        if(!isGoogleMarket()) return;

        ensureRegistered();

        Logger.debug(TAG, "checking orphaned receipt.");
        // The preference file is private to the app, so any Activity context reads the same stored
        // receipts.
        Activity activity = activityListener.getActivity();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Add payloads those are stored but has not received the confirmation yet.
        final ArrayList<PurchaseData> orphanedReceipts = new ArrayList<PurchaseData>();

        // Each entry is rebuilt as a PurchaseData, with the preference key as signed data and the
        // stored string as signature.
        Map<String, ?> orphanedMap = prefs.getAll();
        for (String key : orphanedMap.keySet()) {
            PurchaseData data = new PurchaseData();
            data.signedData = key;
            data.signature = prefs.getString(key, null);
            // An entry is valid only when both strings are non-empty. For example, an empty key
            // with an empty value is neither valid nor all-null, so it is logged as broken and not
            // offered.
            boolean isValid = data.isValid();
            if (isValid) {
                orphanedReceipts.add(data);
            }
            else if (data.signedData == null && data.signature == null) {
                Logger.info(TAG, "Stored orphanedData is blank");
                // Ignore 'blank' key for broken settings
            }
            else {
                Logger.error(TAG, "Stored orphanedData is broken:" + data);
            }
        }

        // The confirmation dialog appears only when at least one valid receipt was found;
        // cancelling it leaves every receipt stored for the next call.
        if (!orphanedReceipts.isEmpty()) {
            String title = StringResources.get("送信確認");
            String message = StringResources.get(
                "処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？");
            String okButton = StringResources.get("送信");
            String cancelButton = StringResources.get("キャンセル");
            AlertDialogManager.DialogListener callback = new AlertDialogManager.DialogListener()
            {
                @Override
                public void onConfirm() {
                    Logger.info(TAG, "Resend orphaned receipt.");
                    if (orphanedReceipts == null) {
                        Logger.warn(TAG, "orphaned receipt list is empty.");
                    }
                    // Each confirmed receipt goes through enqueuePurchase. The first one starts a
                    // PurchaseTask when none is running, and the rest wait in the queue behind it.
                    for (PurchaseData orphaned : orphanedReceipts) {
                        boolean isValid = (orphaned != null) ? orphaned.isValid() : false;
                        if (isValid) {
                            Logger.debug(TAG, "orphaned:" + orphaned.signedData + ":" + orphaned.signature);
                            enqueuePurchase(orphaned.signedData, orphaned.signature);
                        }
                        else {
                            // Ignore values that are not cleared completely.
                            // This 'blank' key should be removed from SharedPreferences...
                            Logger.debug(TAG, "skip null/invalid orphaned data.");
                        }
                    }
                }
                @Override
                public void onCancel() {
                    Logger.info(TAG, "Resending orphaned receipt is canceled.");
                }
            };
            try {
                AlertDialogManager.getInstance().showConfirmDialog(
                    title,
                    message,
                    okButton,
                    cancelButton,
                    callback);
            } catch (SDKException e) {
                Logger.warn(TAG, "show resending dialog failed.", e);
            }
        }
    }

    // this key-value pairs are treated as immutable.
    public static void storeOrphanedData(String signedData, String signature, Context context) {
        // The signed data itself is the preference key, so storing the same receipt twice leaves a
        // single entry.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String current = prefs.getString(signedData, null);
        if (current != null) {
            // A different signature under an existing key is logged and then written over the old
            // value; an identical pair returns without writing.
            if (!current.equals(signature)) {
                Logger.warn(TAG, "Same key is found but value is unmatched:"
                    + signedData + " : " + signature);
            }
            else {
                Logger.debug(TAG, "Same key-value is already stored:" + signedData);
                return;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        Logger.debug(TAG, "Writing orphanedData:" + signedData + ":" + signature);
        editor.putString(signedData, signature);
        // commit writes synchronously and returns false on failure; the failure is only logged and
        // the caller is not told.
        if (!editor.commit()) {
            Logger.error(TAG, "Writing orphanedData failed:" + signedData + ":" + signature);
        }
    }

    // *** callback receiver ***
    private BillingObserver billingObserver;
    private BillingService billingService;
    private Handler handler;

    /**
     * True from the moment a PurchaseTask is started until finishTask decides not to start another
     * one; enqueuePurchase reads it to decide whether to start the queue head.
     */
    private boolean purchaseInProgress;
    /**
     * Maps product key to the caller's dialog callback. Each entry is removed once, either on
     * purchase completion or on request failure.
     */
    private Map<String, Service.OnDialogComplete> purchaseCallbacks
            = new HashMap<String, Service.OnDialogComplete>();

    /**
     * The head of the queue is the receipt being sent or waiting to be retried. It is removed only
     * by finishTask after the server returned a status; a network error leaves it at the head.
     */
    private Queue<PurchaseData> purchaseQueue = new LinkedList<PurchaseData>();

    private ActivityListener activityListener = new ActivityListener();

    /**
     * Follows front-Activity changes so that the billing observer and service are always bound to
     * the Activity that is currently in front.
     */
    public final class ActivityListener implements ActivityStateManager.ActivityListener {
        Activity currentActivity = null;

        public Activity getActivity() {
            // The Activity known to ActivityStateManager is returned even when it differs from the
            // last front Activity seen here; the mismatch is only logged.
            Activity activity = ActivityStateManager.getInstance().getActivity();
            if (activity != currentActivity) {
                Logger.warn(TAG, "The current activity is ambiguous...");
            }
            return activity;
        }

        // -- ActivityListener implementation

        @Override
        public void onFrontActivityChanged(Activity activity) {
            Logger.info(TAG, "Re-registering Google IAB services. "
                + this + " : " + GoogleInAppBillingController.this);
            // Registration comes first, so currentActivity names the new Activity only after its
            // observer and service are in place.
            GoogleInAppBillingController.this.register(activity);
            currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onAppDestroyed() {
            // On app destruction, the observer and service are released whatever Activity is
            // current.
            Logger.info(TAG, "Unregistering Google IAB services.");
            BillingRegistry.unregister(billingObserver);
            billingService.unbindMarketService();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroying an Activity that is not the current front one leaves the billing
            // connection in place.
            if (currentActivity == activity) {
                Logger.info(TAG, "Unregistering Google IAB services.");
                BillingRegistry.unregister(billingObserver);
                billingService.unbindMarketService();
            }
        }

    }

    /**
     * Called back when the purchase state changed.
     */
    public void purchaseStateChanged(String signedData, String signature) {
        Logger.debug(TAG, "purchaseStateChanged called back with data: " + signedData);

        // Returns before anything is queued when Ralnevan is not ready. This receipt is then
        // delivered only if it was stored as orphaned data elsewhere.
        if (!Ralnevan.isSystemReady()) {
            // Because it returns before ensureRegistered, no callback is dismissed and nothing is
            // queued for this receipt.
            Logger.info(TAG, "Ralnevan system is not ready.");
            return;
        }

        ensureRegistered();

        // Send the result to the callback for purchase.
        Logger.debug(TAG, "send onPurchaseComplete callback to listener.");
        // The caller's callback is dismissed as soon as the market reports the change, before the
        // server has confirmed the receipt.
        notifyPurchaseCompletion(signedData);

        // The receipt is queued for the server even when no callback matched its product key.
        enqueuePurchase(signedData, signature);
        return;
    }

    /**
     * Called back when the market did not take a purchase request, or the user cancelled it: the
     * purchase's callback gets the error and is dismissed.
     */
    public void purchaseRequestFailed(String developerPayload, String reason) {
        // A PurchaseInfo holding only the payload is built to reuse its payloadKey extraction, so
        // the key matches the one requestPurchase stored.
        String productKey = new PurchaseParser.PurchaseInfo(null, null, null, null, 0L, developerPayload).payloadKey;
        // Removing the entry means a later completion for the same key finds no callback, so the
        // caller is notified only once.
        Service.OnDialogComplete callback = purchaseCallbacks.remove(productKey);
        Logger.info(TAG, "purchase request failed:" + productKey + ":" + reason);
        if (callback != null) {
            callback.onError(new RalnevanError(
                RalnevanError.PAYMENTS_SERVICE, RalnevanError.STATUS_CODE_FORBIDDEN, reason));
            callback.onDismiss();
        }
    }

    // *** Internal mechanism ***

    public final class PurchaseData {
        /**
         * Receipt text exactly as the market delivered it; it doubles as the preference key for
         * the stored copy.
         */
        public String signedData = null;
        public String signature = null;
        public boolean isValid() {
            // For example, signedData "x" with signature "" is invalid, and so is either field
            // being null.
            return (signedData != null && signature != null
                    && signedData.length() > 0 && signature.length() > 0);
        }
    }

    private void enqueuePurchase(String signedData, String signature) {
        PurchaseData data = new PurchaseData();
        data.signedData = signedData;
        data.signature = signature;
        boolean firstAdded;
        // The queue check, the add and the start decision happen under the object lock, so two
        // concurrent enqueues cannot both see an empty queue.
        synchronized (this) {
            firstAdded = purchaseQueue.isEmpty();
            purchaseQueue.add(data);
            // For example: A is being sent and B is added, so nothing new starts. If A then fails
            // with a network error, A stays at the head and purchaseInProgress becomes false, so
            // enqueuing C restarts A rather than C.
            if (firstAdded || !purchaseInProgress) {
                startNextPurchase();
            }
        }
    }

    /**
     * Starts a PurchaseTask for the head of the purchase queue.
     */
    private void startNextPurchase() {
        // peek leaves the item in the queue; only finishTask polls it, after the server returned a
        // status.
        PurchaseData data = purchaseQueue.peek();
        if (data != null) {
            // doInBackground runs on a worker thread, and onPostExecute runs back on the main
            // thread with the response body.
            new PurchaseTask().execute(data);
            purchaseInProgress = true;
        }
    }

    Handler timerHandler = null;
    private Timer timer = null;

    private void showPurchaseCompleteNotification() {
        timerHandler = new Handler();
        // Timer(false) starts a non-daemon thread; its only task cancels that timer after 5000 ms,
        // so the notification itself is not delayed.
        final Timer oneShot = new Timer(false);
        timer = oneShot;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // one-shot task; releases its own timer thread, even when a later call replaced
                // the field.
                oneShot.cancel();
            }
        }, 5000L);

        Activity activity = activityListener.getActivity();
        // A zero identifier means the app package has no drawable named "icon", and a system
        // button drawable is used instead.
        int icon = activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName());
        if (icon == 0) {
            icon = android.R.drawable.btn_default;
        }
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ticker text appears when the notification arrives, and the timestamp is the current
        // time.
        Notification notification = new Notification(icon,
                StringResources.get("モバコインの購入が完了しました。"),
                System.currentTimeMillis());

        CharSequence appLabel;
        try {
            PackageManager packageManager = activity.getPackageManager();
            appLabel = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(activity.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.info(TAG, "cannot fetch application label", e);
            appLabel = null;
        }
        // Falls back to a fixed label only for Ralnevan and Daum builds. For other builds appLabel
        // can stay null.
        if (appLabel == null) {
            if (GameSettings.isJapanRegion()) {
                appLabel = "Ralnevan";
            }
            else if (GameSettings.isKoreaRegion()) {
                appLabel = "DaumRalnevan";
            }
        }

        Intent launchIntent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        // With auto-cancel, tapping the notification removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Tapping the notification opens the app's launch Activity; the intent is immutable, so
        // later senders cannot alter it.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        notification.setLatestEventInfo(activity.getApplicationContext(), appLabel,
                StringResources.get("モバコインの購入が完了しました。\nモバコイン残高はモバゲー通帳で確認できます。"),
                pendingIntent);
        // A fixed notification id is used, so each new completion notice replaces the previous one
        // instead of stacking.
        notificationManager.notify(19820320, notification);
    }

    /**
     * One task sends one queue head. purchaseData is set in the background step, and the
     * completion handlers on the main thread read it; onPostExecute calls finishTask, which
     * decides whether the next head starts.
     */
    public final class PurchaseTask extends AsyncTask<PurchaseData, Integer, String> {

        private PurchaseData purchaseData = null;
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(PurchaseData... params) {
            return sendPurchaseRequest(params);
        }

        @Override
        protected void onProgressUpdate(Integer... p) {
            Logger.verbose(TAG, "PurchaseTask progress:" + p[0]);
        }

        @Override
        protected void onPreExecute() {
            Activity activity = activityListener.getActivity();
            Logger.info(TAG, "sending purchase data...");
            if (activity != null) {
                dismissProgress();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result covers transport exceptions, a non-200 HTTP status, an unreadable body
            // and a missing API URL; all of these keep the receipt at the queue head.
            dismissProgress();

            if (result == null) {
                // Network error to posting purchase data.
                handleNetworkError();
                return;
            }

            JSONObject purchase = null;
            try {
                purchase = new JSONObject(result);
            }
            catch (JSONException e) {
                Logger.error(TAG, "Http response is not right json:" + result);
                // A body that is not JSON is handled like a network failure, so the receipt stays
                // queued instead of being dropped.
                handleNetworkError();
                return;
            }
            // A response without "status" is treated as 500 and falls into the default branch.
            int status = purchase.optInt("status", 500);
            switch(status) {
            case 0:
                Logger.info(TAG, "This purchase data was processed successfully."); // Finish successfully.
                // Status 0 counts as a fresh purchase, so a completion notification may be shown;
                // status 200 below skips the notification but still confirms with the market.
                handlePurchaseSuccess(true);
                // This runs after finishTask may already have started the next task; it still
                // clears this task's own receipt.
                removeOrphanedData();
                break;
            case 200:
                Logger.info(TAG, "This purchase data was already processed."); // Finish successfully.
                handlePurchaseSuccess(false);
                removeOrphanedData();
                break;
            case 100:
                Logger.error(TAG, "This purchase request was failed:" + purchaseData.signedData); // Error occurs.
                // The receipt leaves the queue, but its stored copy stays in preferences, so
                // resendOrphanedReceipts can offer it again.
                handleErrorStatus(status);
                break;
            case 103:
                Logger.error(TAG, "This purchase signature was invalid:" + purchaseData.signedData); // Error occurs.
                handleErrorStatus(status);
                // Unlike status 100, the stored copy is deleted as well, so a receipt with a
                // rejected signature is never offered for resend.
                removeOrphanedData();
                Logger.error(TAG, "Illegal data was removed.");
                break;
            default:
                Logger.error(TAG, "Unknown purchase api response:" + purchase.toString());
                // Unknown statuses drop the receipt from the queue and keep its stored copy.
                handleErrorStatus(status);
                break;
            }
        }

        private void dismissProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // Clearing the reference makes repeated calls from onPostExecute and onCancelled
                // harmless.
                progressDialog = null;
            }
        }

        @Override
        protected void onCancelled() {
            Logger.verbose(TAG, "PurchaseTask cancelled.");
            dismissProgress();
        }

        /**
         * Posts the purchase data to the server.
         *
         * @return The http response body, or null on failure.
         */
        private String sendPurchaseRequest(PurchaseData... params) {
            String result = null;
            // Only the first argument is sent; execute is always called with a single
            // PurchaseData.
            purchaseData = params[0];
            Logger.debug(TAG, "purchase data:" + purchaseData.signedData);

            String body = buildRequestBody(purchaseData);
            Logger.debug(TAG, "Http request body is " + body);

            HttpResponse response = null;
            try {
                response = postToServer(body);
            } catch (ClientProtocolException e) {
                Logger.warn(TAG, "doSendRequest error", e);
                // Protocol and I/O failures return null, and the task then treats them as a
                // network error.
                return result;
            } catch (IOException e) {
                Logger.warn(TAG, "doSendRequest error", e);
                return result;
            }

            // When postToServer returned null because the API URL was unavailable, neither branch
            // runs and null is returned without an error log.
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Logger.debug(TAG, "sendPurchseRequest networking is ok.");

                HttpEntity entity = response.getEntity();
                try {
                    // The body is decoded with the charset declared by the entity, or UTF-8 when
                    // it declares none.
                    result = EntityUtils.toString(entity, "UTF-8");
                } catch (Exception e) {
                    Logger.warn(TAG, "internal error", e);
                    return result;
                }

                Logger.debug(TAG, "Http response is " + result);
            }
            else if (response != null) {
                StringBuffer sb = new StringBuffer();
                Header[] hs = response.getAllHeaders();
                for (Header h : hs) {
                    // The response headers are collected only to log them with the non-200 status
                    // line.
                    sb.append(h.getName() + ":" + h.getValue() + "\n");
                }
                Logger.error(TAG, "sendPurchseRequest network error:\n"
                        + response.getStatusLine() + "\n" + sb);
            }
            return result;
        }

        private String buildRequestBody(final PurchaseData data) {
            // The request JSON has method "google_checkout", the app and user ids, and the
            // receipt's signed_data and signature exactly as the market delivered them.
            String appId = GameSettings.getInstance().getAppId();
            String userId = UserSession.getInstance().getUserId();
            JSONObject json = new JSONObject();
            try {
                json.put("method", "google_checkout");
                json.put("app_id", appId);
                json.put("user_id", userId);
                json.put("signed_data", data.signedData);
                json.put("signature", data.signature);
            }
            catch (JSONException e) {
                Logger.warn(TAG, "json serialize error:", e);
            }
            return json.toString();
        }

        /**
         * A new client and connection manager are built for each request. The response body is
         * read into memory, and the manager is shut down before returning.
         */
        private HttpResponse postToServer(String body)
                throws ClientProtocolException, IOException
        {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain HTTP on port 80 and HTTPS on port 443 are registered, so either scheme of the
            // configured URL can be reached.
            schemeRegistry.register(new Scheme(
                    "http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", factory, 443));

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            Uri.Builder builder = new Uri.Builder();
            // The request holds only this relative path. Because execute is given targetHost, the
            // request goes to that host, scheme and port with this path, whatever path the
            // configured URL has.
            builder.path("/_api_currency_purchase");
            ClientConnectionManager manager =
                    new ThreadSafeClientConnManager(params, schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);

            HttpPost post = new HttpPost(builder.build().toString());
            post.setHeader("Content-Type", "application/json");

            String urlAsString;
            try {
                urlAsString = ServerConfig.getInstance().getIapApiUrl();
            }
            catch (SDKException e) {
                Logger.warn(TAG, "SDK is not initialize yet", e);
                // The manager is shut down before the early return, as in the finally block, so no
                // connection manager is left open.
                manager.shutdown();
                return null;
            }
            Logger.debug(TAG, "IAB API URL is " + urlAsString);

            Uri url = Uri.parse(urlAsString);
            // Uri.getPort returns -1 when the URL names no port, and the scheme's registered
            // default port, 80 or 443, then applies.
            HttpHost targetHost =
                    new HttpHost(url.getHost(), url.getPort(), url.getScheme());
            addBasicAuth(targetHost, httpClient);

            post.setEntity(new StringEntity(body, "UTF-8"));

            Logger.debug(TAG, "HTTP Post is " + post);
            try {
                HttpResponse response = httpClient.execute(targetHost, post);
                if (response.getEntity() != null) {
                    // BufferedHttpEntity reads the body into memory so it can still be read after
                    // shutdown closes the connection in the finally block.
                    response.setEntity(new BufferedHttpEntity(response.getEntity()));
                }
                return response;
            } finally {
                manager.shutdown();
            }
        }

        private void addBasicAuth(HttpHost targetHost, DefaultHttpClient httpClient) {
            // Credentials come only from the internal debug config; without it no authentication
            // is added.
            JSONObject config = Ralnevan.readInternalDebugConfig();
            if (config != null) {
                try {
                    JSONArray basicAuth = config.getJSONArray("basicAuth");
                    for(int i=0; i < basicAuth.length(); i++) {
                        JSONObject auth = basicAuth.getJSONObject(i);
                        Logger.verbose(TAG, "Auth Candidate:" + auth.optString("host"));

                        String host = auth.getString("host");
                        String realm = auth.getString("realm");
                        String id = auth.getString("id");
                        String pw = auth.getString("password");

                        // The first entry whose host equals the target host name supplies
                        // credentials scoped to that host, port and realm. A missing field in an
                        // earlier entry throws JSONException and ends the scan before later
                        // entries are checked.
                        if (host.equals(targetHost.getHostName())) {
                            CredentialsProvider provider = httpClient.getCredentialsProvider();
                            provider.setCredentials(
                                    new AuthScope(targetHost.getHostName(), targetHost.getPort(), realm),
                                    new UsernamePasswordCredentials(id, pw));
                            return;
                        }
                    }
                }
                catch (JSONException e) {
                    // do nothing.
                }
            }
        }

        /**
         * succeeded means the head is removed; both server success and server error statuses pass
         * true. Only handleNetworkError passes false for both, which keeps the head and stops the
         * chain.
         */
        private void finishTask(boolean succeeded, boolean processNext) {
            if (succeeded) {
                purchaseQueue.poll();
                Logger.info(TAG, "purchase task queue size is " + purchaseQueue.size());
                Logger.info(TAG, "remove completed task from queue.");

            }
            else {
                Logger.info(TAG, "remain uncompleted task to queue.");
            }

            if(processNext) {
                // With an empty queue nothing starts and purchaseInProgress stays true; the next
                // enqueuePurchase still starts, because it finds the queue empty.
                startNextPurchase();
                Logger.info(TAG, "kick next purchase task.");
            }
            else {
                // The chain pauses here with the failed receipt still at the head; it restarts
                // only on the next enqueuePurchase.
                purchaseInProgress = false;
                Logger.info(TAG, "don't kick next purchase task.");
            }
        }

        // 終了処理
        private void handlePurchaseSuccess(boolean fresh) {
            Logger.info(TAG, "Purchase finished successfully.");

            // Only status 0 decodes the receipt and may show a notification, and only when at
            // least one purchase in it is PURCHASED; canceled or refunded entries alone show
            // nothing.
            if (fresh) {
                ArrayList<PurchaseParser.PurchaseInfo> purchases = PurchaseParser.decodePurchaseData(purchaseData.signedData);
                if (purchases == null || purchases.isEmpty()) {
                    Logger.warn(TAG, "But no purchase in the data.");
                }
                else {
                    boolean markAsPurchased = false;
                    for (PurchaseParser.PurchaseInfo purchase : purchases) {
                        switch (purchase.purchaseState) {
                        case PURCHASED:
                            markAsPurchased = true;
                            Logger.debug(TAG, "The purchase is processed successfully.");
                            break;
                        case CANCELED:
                            Logger.debug(TAG, "The purchase is canceled.");
                            break;
                        case REFUNDED:
                            Logger.debug(TAG, "The purchase is refunded.");
                            break;
                        default:
                            break;
                        }
                    }
                    if (markAsPurchased) {
                        showPurchaseCompleteNotification();
                    }
                }
            }

            Logger.debug(TAG, "send PurchaseComplete to Google");
            // The market confirmation is sent for both fresh and already processed receipts, so
            // the market can stop resending them.
            sendConfirmNotification();

            finishTask(true, true);
        }

        private void removeOrphanedData() {
            // The stored copy is keyed by the signed data, so removing that key deletes exactly
            // this receipt.
            Activity activity = activityListener.getActivity();
            SharedPreferences prefs = activity.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            Logger.debug(TAG, "Clearing orphanedData:" + purchaseData.signedData);
            editor.remove(purchaseData.signedData);
            if (!editor.commit()) {
                Logger.error(TAG, "Clearing orphanedData failed:" + purchaseData.signedData);
            }
        }

        private void handleNetworkError() {
            Logger.error(TAG, "network error:" + purchaseData.signedData);
            // The receipt stays at the head and no next task starts, so the same receipt is
            // retried first on the next enqueue.
            finishTask(false, false);
        }

        private void handleErrorStatus(int status) {
            Logger.error(TAG, "purchase error:" + status + ":" + purchaseData.signedData);
            // Server-side errors count as finished: the head is removed and the next receipt
            // starts.
            finishTask(true, true);
        }

        private void sendConfirmNotification() {
            String signedData = purchaseData.signedData;
            Logger.debug(TAG, "sendConfirmNotifications:");
            ArrayList<PurchaseParser.PurchaseInfo> purchases = PurchaseParser.decodePurchaseData(signedData);
            if (purchases == null || purchases.isEmpty()) {
                Logger.warn(TAG, "But no purchase in the data.");
                return;
            }
            ArrayList<String> ids = new ArrayList<String>();
            for (PurchaseParser.PurchaseInfo purchase : purchases) {
                // Purchases without a notification id are skipped; when none is left,
                // BillingService is not started.
                if (purchase == null || purchase.notificationId == null) {
                    continue;
                }
                ids.add(purchase.notificationId);
                Logger.debug(TAG, "verified purchase:" + purchase.notificationId);
            }
            if (!ids.isEmpty()) {
                String[] notificationIds = ids.toArray(new String[ids.size()]);
                Context context = activityListener.getActivity().getApplicationContext();
                // The explicit class sends the confirm action straight to BillingService, with the
                // ids as a String array under "notification_id".
                Intent confirm = new Intent("com.ralnevan.android.iab.CONFIRM_NOTIFICATION");
                confirm.setClass(context, BillingService.class);
                confirm.putExtra("notification_id", notificationIds);
                context.startService(confirm);
            }
            else {
                Logger.warn(TAG, "no valid purchase in signedData:" + purchaseData.signedData);
            }
        }

    } // PurchaseTask

    private void notifyPurchaseCompletion(String signedData) {
        Logger.debug(TAG, "notifyPurchaseCompletionToCallbackListener");
        // A null decode result ends the method; an empty list simply matches no callback.
        ArrayList<PurchaseParser.PurchaseInfo> purchases = PurchaseParser.decodePurchaseData(signedData);
        if (purchases == null) {
            Logger.warn(TAG, "There is no purchase data.");
            return;
        }
        for (PurchaseParser.PurchaseInfo purchase : purchases)
        {
            if (purchase.orderId != null) {
                Logger.debug(TAG, "complete:" + purchase.orderId);
                // convert orderId to productKey
                String productKey = purchase.payloadKey;
                if (purchaseCallbacks == null) {
                    Logger.warn(TAG, "OnPurchaseComplete map is not initialized:" + productKey);
                    continue;
                }
                // remove is used so that each callback is dismissed at most once, even when the
                // market repeats the state change.
                Service.OnDialogComplete callback = purchaseCallbacks.remove(productKey);
                if (callback == null) {
                    Logger.info(TAG, "OnPurchaseComplete callback is not registered:" + productKey);
                    continue;
                }

                Logger.debug(TAG, "Call OnPurchaseComplete callback:" + productKey);
                // Completion only dismisses the caller's dialog; the server's verdict on the
                // receipt is handled by the purchase queue.
                callback.onDismiss();
            }
            else {
                // Purchases without an order id never match a callback, so their callers are not
                // dismissed from here.
                Logger.error(TAG, "There is no orderId:" + purchase.toString());
            }
        }
    }

}
