/*
 * Runs in-app purchases through the Play Store billing service, version 3, and settles each
 * receipt with a server over HTTP. ActivityListener binds the billing service to whichever
 * activity is in front. launchPurchase asks the service for a buy intent and starts a helper
 * activity with it. handleActivityResult turns that result into a receipt, and sendReceipt posts
 * the receipt in a ReceiptSendTask, consumes the item and reports through notifyResult. One
 * sequence flag lets only one of these operations run at a time, and purchaseCallback and orderId
 * are shared by all of them. createInstance must run before getInstance, and initialize must run
 * before any binding can happen.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.DeviceInfo;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.StringResources;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppBillingV3Controller implements BillingController {
	/**
	 * Log tag used by every log call in this class and its nested classes.
	 */
	static String TAG = "GoogleInAppBillingV3Controller";
	/**
	 * Singleton slot. Each createInstance call replaces it, and getInstance only reads it.
	 */
	private static GoogleInAppBillingV3Controller instance = null;
	/**
	 * Non-null while a bind is in place. unbindBillingService clears it, and bindBillingService
	 * logs an error if it is still set.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Every service call in this
	 * class reads it without a local copy.
	 */
	IInAppBillingService billingService;
	/**
	 * Callback of the operation in progress. notifyResult uses it when no explicit callback is
	 * given, then clears it.
	 */
	private PurchaseCallback purchaseCallback;
	/**
	 * True only when the connected service answered isBillingSupported(3, package, "inapp") with
	 * 0. canStartPurchase requires it.
	 */
	boolean billingSupported;
	/**
	 * Together with sequenceName, a one-at-a-time lock. beginSequence sets it, endSequence clears
	 * it.
	 */
	private boolean sequenceRunning = false;
	private String sequenceName = "";
	private Timer timer = null;
	/**
	 * Key used in every DeviceInfo stage report. launchPurchase sets it to the coins key,
	 * checkOrphanedReceipt sets it to "", and createBuyIntent hands it to the buy activity.
	 */
	String orderId = null;

	/**
	 * Returned by isEnabled. onServiceConnected overwrites it with the billing support result.
	 */
	private boolean enabled = true;

    /**
     * One listener per controller, registered by initialize. It moves the service binding along
     * with the front activity.
     */
    private ActivityListener activityListener = new ActivityListener();

    /**
     * This class represents a failure to complete in-app billing operation.
     */
    @SuppressWarnings("serial")
	public final class BillingException extends Exception {
        /**
         * Uses the same code space as notifyResult and getResponseMessage: service codes 0 to 8,
         * and local codes from -1001 down.
         */
        public int code = 0;
        public String message = null;

        public BillingException(final int code, final String message) {
            this.code = code;
            this.message = message;
        }
    } // BillingException

    /**
     * ActivityListener class
     */
    public final class ActivityListener extends ActivityStateManager.ActivityListenerAdapter {
        /**
         * Activity the service is currently bound to. Null until the first front-activity change.
         */
        Activity activity = null;

        public ActivityListener() {
        }

        /**
         * Returns the current activity, warning when it differs from the one
         * registered with this listener.
         */
        public final Activity getActivity() {
            final Activity newActivity = ActivityStateManager.getInstance().getActivity();
            if (newActivity != this.activity) {
                Logger.warn(TAG, "The current activity is ambiguous...");
            }

            return newActivity;
        }

        @Override
        public final void onFrontActivityChanged(final Activity activity) {
			// The old activity is unbound before the new one is bound, so bindBillingService finds
			// serviceConnection null. On the first change this.activity is null, but
			// serviceConnection is also null, so the unbind does nothing.
			Logger.info(TAG, "Re-registering Google IAB services. " + this + " : "
					+ GoogleInAppBillingV3Controller.this);
			unbindBillingService(this.activity);
			bindBillingService(activity);
			this.activity = activity;
        }

        @Override
        public final void onAppDestroyed() {
            // Only logs. The binding is released only by onActivityDestroyed or by the next
            // front-activity change.
            Logger.info(TAG, "Unregistering Google IAB services.");
        }

        @Override
        public final void onActivityDestroyed(final Activity activity) {
            // unbind when the registered activity is destroyed
            if (this.activity == activity) {
                Logger.info(TAG, "Unregistering Google IAB services.");
				unbindBillingService(activity);
            }
        }
    } // ActivityListener

	/**
	 * PurchaseData class
	 */
	static public final class PurchaseData {
		public String signedData = null;
		public String signature = null;
		public String orderId;
		public String packageName;
		public String productId;
		public long purchaseTime;
		public int purchaseState;
		public String developerPayload;
		public String purchaseToken;

		/**
		 * Returns null when either argument is null or when signedData is not JSON holding all
		 * seven keys, because each getX call throws JSONException for a missing key. For example,
		 * "{\"orderId\":\"a\"}" fails at packageName and yields null.
		 */
		public static PurchaseData parse(final String signedData,
				final String signature) {
			PurchaseData d = null;
			if (signedData == null || signature == null) {
				Logger.warn(TAG, "Invalid receipt data found.");
			} else {
				d = new PurchaseData();
				try {
					d.signedData = signedData;
					d.signature = signature;

					// signedData is the raw JSON string from the service. It is kept unchanged
					// next to the parsed fields so the server can check it against signature.
					final JSONObject purchaseData = new JSONObject(
							d.signedData);
					d.orderId = purchaseData.getString("orderId");
					d.packageName = purchaseData.getString("packageName");
					d.productId = purchaseData.getString("productId");
					d.purchaseTime = purchaseData.getLong("purchaseTime");
					d.purchaseState = purchaseData.getInt("purchaseState");
					d.developerPayload = purchaseData
							.getString("developerPayload");
					d.purchaseToken = purchaseData.getString("purchaseToken");
				} catch (JSONException e) {
					Logger.warn(TAG, "Invalid receipt data found.", e);
					Logger.error(TAG, "SignedData :"
							+ (signedData == null ? "null" : signedData));
					Logger.error(TAG, "Signature  :"
							+ (signature == null ? "null" : signature));
					d = null;
				} catch (Throwable t) {
					Logger.warn(TAG, "Unknown error.", t);
				}
			}

			return d;
		}
	}

	/**
	 * PurchaseResult class
	 */
	static public final class PurchaseResult {
		/**
		 * code follows the notifyResult scheme. For example, -1 means processed and consumed, and
		 * -1008 means a network-class failure that triggers the retry dialog.
		 */
		public int code;
		public String message;

		/**
		 * Plain factory. The fields are public, so a caller may also change them afterwards.
		 */
		public static PurchaseResult create(final int code,
				final String message) {
			final PurchaseResult r = new PurchaseResult();
			r.code = code;
			r.message = message;
			return r;
		}
	}

	/**
	 * This interface represents the callback for in-app purchase operation
	 */
	public interface PurchaseCallback {
		/**
		 * the successful completion.
		 */
		void onSuccess();

		/**
		 * the cancellation, with its result code.
		 */
		void onCancel(int resultCode);

		/***
		 * the failure with error code and description
		 */
		void onFailure(int code, String desc);

	}

    /**
     * Relative path only. The caller supplies the host.
     */
    public static String getCoinDoneUrl() {
        return "/_coin_iab_done";
    }

    public static String getProcessedErrorUrl() {
        // Example: with app id "123" this yields
        // "/_coin_iab_err?Err=1&ErrProcessedCoin=1&app_id=123". It differs from getFailedErrorUrl
        // only in the ErrProcessedCoin flag.
        return "/_coin_iab_err?Err=1&ErrProcessedCoin=1&app_id=" + GameSettings.getInstance().getAppId();
    }
    public static String getFailedErrorUrl() {
        return "/_coin_iab_err?Err=1&ErrFailedCoin=1&app_id=" + GameSettings.getInstance().getAppId();
    }

	/**
	 * method that creates the singleton.
	 */
	public static GoogleInAppBillingV3Controller createInstance() {
		// Not guarded. A second call makes a new controller with its own listener and state, and
		// earlier references keep the old one.
		instance = new GoogleInAppBillingV3Controller();
		return instance;
	}

	public static boolean isInstantiated() {
		return instance != null;
	}

	/**
	 * method that returns the instance of this singleton.
	 */
	public static GoogleInAppBillingV3Controller getInstance() {
		// The IllegalStateException is only passed to the logger to capture a stack trace. It is
		// not thrown, and null is returned.
		if (instance == null) {
			Logger.info(TAG, "GoogleInAppBillingV3Controller's instance is not created yet.",
			        new IllegalStateException());
		}

		return instance;
	}

	/**
	 * False until createInstance() has been called, and once the bound service reports v3 billing
	 * as unsupported.
	 */
	public static boolean isEnabled() {
		return isInstantiated() ? getInstance().enabled : false;
	}

	public static boolean isGoogleMarket() {
		// Any NullPointerException while reading the settings, for example before GameSettings
		// holds a market code, is swallowed and gives false.
		boolean r = false;
		try {
			// true only for the Google market or Daum
			final Ralnevan.MarketCode code = GameSettings.getInstance().getMarketCode();
			if (code == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET
					|| code == Ralnevan.MarketCode.DAUM) {
				r = true;
			}
		} catch (NullPointerException e) {
		}
		return r;
	}

    /**
     * Private so that instances come only from createInstance.
     */
    private GoogleInAppBillingV3Controller() {
    }

	@Override
	public void initialize(final Activity activity) {
		Logger.debug(TAG, "GoogleInAppBillingV3Controller.initialize()");
        // Only registers the listener. The service is bound later, in onFrontActivityChanged. That
        // means billingSupported stays false, and canStartPurchase refuses, until a front activity
        // has been reported and the service has connected.
        ActivityStateManager.getInstance().addListener(activityListener);
	}

	/**
	 * looks for an unconsumed purchase and offers to resend its receipt.
	 */
	public final void checkOrphanedReceipt(final PurchaseCallback callback) {
		// Stored even when canStartPurchase then refuses. In that case the unsupported dialog
		// delivers its result through the callback passed to it directly.
		purchaseCallback = callback;
        
        // No order exists on this path, so stage reports are keyed by the empty string.
        orderId = "";
        DeviceInfo.reportStage(orderId, "08:checkIABOrphanedReceipt");

		if (canStartPurchase()) {
			Logger.debug(TAG, "launching Consume unconsumed item flow");

			try {
				// The sequence is claimed on the calling thread before the worker starts, so a
				// launchPurchase made meanwhile is refused by canStartPurchase.
				beginSequence("Get Purchases");

				// getPurchases is a blocking IPC call that may page several times, so it runs off
				// the calling thread.
				final Thread t = new Thread(new Runnable() {
					@Override
					public final void run() {
						List<PurchaseData> purchases = null;
						try {
							purchases = queryUnconsumedPurchases();
						} catch (final BillingException e) {
							Logger.warn(TAG,
									e.message + "\nDesc: "
											+ getResponseMessage(e.code), e);
							// The "Get Purchases" sequence is still marked as running here.
							// notifyResult releases it through endSequence(null) when a callback
							// is present.
							notifyResult(e.code, e.message);
							return;
						}
						// Released before the dialog so that sendReceipt can begin its own "Coin
						// Purchase" sequence.
						endSequence("Get Purchases");

						if (purchases == null || purchases.isEmpty()) {
							// Code -4 is in notifyResult's cancel group, so the caller gets
							// onCancel(-4), not a failure.
							notifyResult(-4, "No unconsumed item found.");
						} else {
							if (purchases.size() > 1) {
								Logger.warn(TAG,
												"There are more than 1 unconsumed items...Processing the first one.");
							}
							
							// Entries may be null when parse failed. Only index 0 is handled, and
							// the rest stay unconsumed for a later call.
							final PurchaseData data = purchases.get(0);
							
						    // The title, message and button text are keys passed to localize,
						    // which falls back to the key itself when no resource is found.
						    final String title = localize("注文データ再送");
				            final String message = localize("処理が完了していない注文データがあるため、\n注文データを再送します");
				            final String okButtonTitle = localize("送信");
				            
				            try {
								AlertDialogManager.getInstance().showAlert(title, message, okButtonTitle
												, new AlertDialogManager.DialogButtonCallback() {
				                    @Override
				                    public final void onConfirm() {
				                    	Logger.info(TAG, "Resend orphaned receipt.");
				                    	sendReceipt(data);
				                    }
				                });
							} catch (SDKException e) {
								Logger.warn(TAG, "show resending dialog failed.", e);
								// If the dialog cannot be shown, the receipt is resent without
								// asking the user.
								sendReceipt(data);
							}
                    	}
					}
				});
				t.start();
			} catch (final BillingException e) {
				Logger.warn(TAG,
						e.message + "\nDesc: " + getResponseMessage(e.code), e);
				notifyResult(e.code, e.message);
				return;
			}
		} else {
            showUnsupportedDialog(callback);
		}
	}

	/**
	 * called from the purchase manager to launch billing process.
	 */
	public final void launchPurchase(final String coins, final String itemId,
			final String unitPrice, final PurchaseCallback callback) {	
        final GameSettings settings = GameSettings.getInstance();
        // Colon-joined diagnostic string, for example "sdk:appId:os:osVer:locale:deviceId". It is
        // URL-encoded before being reported.
        final String info =
                GameSettings.getSdkVersion() + ":" + settings.getAppId() + ":"
                        + GameSettings.getOsName() + ":"
                        + GameSettings.getOsVersion() + ":"
                        + settings.getLocale() + ":"
                        + settings.getDeviceId();

        String infoEncoded = "";
        try {
            // UTF-8 support is required on every Java platform, so the empty catch is not expected
            // to run. infoEncoded would stay "" if it did.
            infoEncoded = URLEncoder.encode(info, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        
        // The coins key doubles as the order id for stage reports and for the buy activity extra.
        orderId = coins;
        DeviceInfo.reportOrderStage(orderId, "01:ngCommandReceived", infoEncoded);

		if (canStartPurchase()) {
			this.purchaseCallback = callback;
			// Sent as the purchase's developer payload. For example, coins "K1" and unitPrice
			// "100" give {"key":"K1","unitPrice":"100"}.
			final String purchaseInfo = buildPurchaseInfo(coins, unitPrice);
			Logger.debug(TAG, "launching IAB purchase flow: " + itemId + " : "
					+ purchaseInfo);

			try {
				// Claimed before createBuyIntent. If that throws, notifyResult releases the
				// sequence. Otherwise handleActivityResult ends it when the purchase result comes
				// back.
				beginSequence("IAB Purchase");
				final Intent intent = createBuyIntent(itemId, purchaseInfo);
                DeviceInfo.reportStage(orderId, "02:launchingIABActivity");
				this.activityListener.getActivity().startActivity(intent);
			} catch (final BillingException e) {
				Logger.warn(TAG,
						e.message + "\nDesc: " + getResponseMessage(e.code), e);
				notifyResult(e.code, e.message);
				return;
			}
		} else {
            showUnsupportedDialog(callback);
		}
	}

    /**
     * Collects every unconsumed "inapp" purchase, one page per getPurchases call, until the
     * continuation token is null or empty. Failures become BillingException: -1001 for a remote
     * error, the service's code when it is not 0, and -1002 when a required list key is missing.
     * It blocks, so it is called from a worker thread.
     */
    final List<PurchaseData> queryUnconsumedPurchases() throws BillingException {
        final List<PurchaseData> purchases = new ArrayList<PurchaseData>();

        String continueToken = null;

        do {
            Logger.debug(TAG,
                    "Calling getPurchases with continuation token: " + continueToken);

            final Activity activity = activityListener.getActivity();

            
            Bundle ownedItems;
			try {
				// API version 3. continueToken is null on the first pass and asks for the first
				// page.
				ownedItems = billingService.getPurchases(3, activity.getPackageName(),
						"inapp", continueToken);
			} catch (final RemoteException ex) {
				Logger.warn(TAG, "Remote error on getPurchases().", ex);
				throw new BillingException(-1001,
						"Remote exception while consuming.");
			}

            // A missing RESPONSE_CODE counts as 0, so only an explicit non-zero code ends the loop
            // with an error.
            int r = getResponseCode(ownedItems);
            Logger.debug(TAG, "Owned items response: " + String.valueOf(r));

            if (r != 0) {
                Logger.warn(TAG, "getPurchases() failed: " + getResponseMessage(r));
                throw new BillingException(r, "getPurchases() failed.");
            } else if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                Logger.error(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
                throw new BillingException(-1002,
						"Corrupted response received on getPurchases().");
            }

            final ArrayList<String> purchaseDataList = ownedItems
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            final ArrayList<String> signatureList = ownedItems
                    .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // The data and signature lists are matched by index. Entry i of one belongs to entry i
            // of the other.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                final String purchaseData = purchaseDataList.get(i);
                final String signature = signatureList.get(i);

                final PurchaseData data = PurchaseData.parse(purchaseData, signature);
                // Added even when parse returned null, so callers may see null elements.
                purchases.add(data);
                Logger.debug(TAG, "Added unconsumed receipt: " + purchaseData);
            }

            // Absent on the last page. TextUtils.isEmpty then treats null and "" alike and stops
            // the loop.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            Logger.debug(TAG, "Continuation token: " + continueToken);

        } while (!TextUtils.isEmpty(continueToken));

        return purchases;
    }

	/**
	 * Always returns true. It maps the buy activity's result to one notifyResult call, or to
	 * sendReceipt on success. Example: RESULT_OK with RESPONSE_CODE 1 reports code 1, which
	 * reaches onFailure. RESULT_CANCELED reports -1005, which also reaches onFailure because -1005
	 * is outside the success and cancel groups.
	 */
	public final boolean handleActivityResult(final int resultCode, final Intent data) {
        DeviceInfo.reportStage(orderId, "04:invokeIABGotReceipt");
        
		// Ended first, whatever the outcome, so sendReceipt can claim "Coin Purchase" right after.
		endSequence("IAB Purchase");

		if (data == null) {
			final String msg = "Null data in IAB activity result.";
            Logger.error(TAG, msg);
            DeviceInfo.reportOrderStage(orderId, "04-1:invokeIABGotReceiptFailed", "Null data in IAB result");
            notifyResult(-1002, "Null data in IAB result", null);
		} else {
			final Bundle extraBundle = data.getExtras();
			// The code may arrive as Integer or Long. getResponseCode applies the same rules to
			// service bundles.
			final Object bundleResponseCode = extraBundle.get("RESPONSE_CODE");
            int responseCode = -1;

			if (bundleResponseCode == null) {
				Logger.error(TAG, "Intent with no response code, assuming OK (known issue)");
				responseCode = 0;
			} else if (bundleResponseCode instanceof Integer) {
				responseCode = ((Integer) bundleResponseCode).intValue();
			} else if (bundleResponseCode instanceof Long) {
				responseCode = (int) ((Long) bundleResponseCode).longValue();
			} else {
				Logger.error(TAG, "Unexpected type for intent response code.");
				Logger.error(TAG, bundleResponseCode.getClass().getName());
				// Thrown to the caller. No notifyResult is made, and purchaseCallback stays set.
				throw new RuntimeException("Unexpected type for intent response code: " + bundleResponseCode.getClass().getName());
			}
			
			// Both must agree. An OK activity result with a non-zero billing code goes to the
			// failure branch below.
			if (resultCode == Activity.RESULT_OK && responseCode == 0) {
				final PurchaseData receipt = PurchaseData.parse(
						data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
				
				// parse gives null if either extra is missing or the JSON lacks a field.
				if (receipt == null) {
			        Logger.error(TAG, "BUG: either signedData or signature is null.");
			        Logger.debug(TAG, "Extras: " + data.getExtras().toString());
			        final String err = "IAB returned null purchaseData or dataSignature";
                    DeviceInfo.reportOrderStage(orderId, "04-2:invokeIABGotReceiptFailed", err);
			        notifyResult(-1014, err, null);
			        return true;
				}
				
                Logger.debug(TAG, "Successful receiving resultCode from purchase activity.");
                Logger.debug(TAG, "Signed data: " + receipt.signedData);
                Logger.debug(TAG, "Signature: " + receipt.signature);
                Logger.debug(TAG, "Extras: " + data.getExtras());
                
                DeviceInfo.reportStage(orderId, "04-3:invokeIABGotReceiptSuccess");

                // Posts the receipt to the server. The final result arrives later through
                // ReceiptSendTask.onPostExecute.
                sendReceipt(receipt);
			} else {
				// result code was OK, but in-app billing response was not OK. 
				if (resultCode == Activity.RESULT_OK) {
	                final String msg = "Result code was OK but in-app billing response was not OK: " + getResponseMessage(responseCode);
	                Logger.warn(TAG, msg);
	                DeviceInfo.reportOrderStage(orderId, "04-4:invokeIABFailed", msg);
	                // The raw service code is passed on. Positive codes such as 7 fall into
	                // notifyResult's failure group.
	                notifyResult(responseCode, "Problem purchashing item.", null);
				} else if (resultCode == Activity.RESULT_CANCELED) {
	                final String msg = "Purchase canceled - Response: " + getResponseMessage(responseCode);
	                Logger.debug(TAG, msg);
	                DeviceInfo.reportOrderStage(orderId, "04-5:invokeIABCanceled", msg);
	                notifyResult(-1005, "Purchase canceled.", null);
	            } else {
	                final String msg = "Purchase failed. Result code: " + Integer.toString(resultCode)
	                        + ". Response: " + getResponseMessage(responseCode);
	                Logger.error(TAG, msg);
	                DeviceInfo.reportOrderStage(orderId, "04-6:invokeIABFailed", msg);
	                notifyResult(-1006, "Unknown purchase response.", null);
	            }
			}
		}
		return true;
	}

	/**
	 * Starts the server round trip for one receipt. Both handleActivityResult and the
	 * orphaned-receipt path call it, and so does the retry dialog in ReceiptSendTask.
	 */
	private void sendReceipt(final PurchaseData receipt) {
		Logger.debug(TAG, "launching MobaCoin purchase flow: " + receipt.signedData + " : " + receipt.signature);
		DeviceInfo.reportStage(orderId, "05:invokeIABSendReceipt");
		
		try {
			// Fails with -1011 while another sequence holds the lock. Callers end their own
			// sequence before calling here so that this succeeds.
			beginSequence("Coin Purchase");
			// A new task is made on each call, because an AsyncTask instance can be executed only
			// once.
			new ReceiptSendTask().execute(receipt);
		} catch (final BillingException e) {
			Logger.warn(TAG,
					e.message + "\nDesc: " + getResponseMessage(e.code), e);
			notifyResult(e.code, e.message, null);
			return;
		}
	}
	
	/**
	 * Public entry point that always resolves to the stored purchaseCallback.
	 */
	public final void notifyResult(final int code, final String message) {
		notifyResult(code, message, null);
	}
	
	/**
	 * An explicit cb takes precedence. showUnsupportedDialog uses it because purchaseCallback may
	 * not have been stored on that path.
	 */
	private void notifyResult(final int code, final String message, final PurchaseCallback cb) {
		PurchaseCallback callback = cb;
		if (callback == null) {
			callback = this.purchaseCallback;
		}
		Logger.debug(TAG, "onPurchaseFinished: " + code + ", " + message);
        DeviceInfo.reportOrderStage(orderId, "09:IABFinished", code + ", " + message);
		if (callback == null) {
			Logger.warn(TAG, "onPurchaseFinished callback listener is null.");
		} else {
	        // 0 and -1 mean the server accepted the receipt, with -1 also consumed. -2 and -3 mean
	        // it was already processed, with -3 also consumed. -4 means no orphaned item was
	        // found. Every other code, positive service codes and local codes alike, is a failure.
	        switch (code) {
	            case 0: // Success
	            case -1:
	                callback.onSuccess();
	                break;
	            case -2: // Cancel
	            case -3:
	            case -4:
	                callback.onCancel(code);
	                break;
	            default:
	                callback.onFailure(code, message);
	                break;
	        }
	        // Clearing the callback and the sequence here means each stored callback gets at most
	        // one result. When no callback is found, neither is changed.
	        this.purchaseCallback = null;
	        if (this.sequenceRunning)
	            Logger.warn(TAG, "Force exit from " + this.sequenceName + " sequence.");
	        endSequence(null);
		}
	}

	/**
	 * Both refusals are logged separately, so a log can show a device without support and a busy
	 * sequence at once.
	 */
	private boolean canStartPurchase() {
		if (!billingSupported) {
			Logger.warn(TAG, "cannot purchase in the device.");
		}
		if (sequenceRunning) {
			Logger.warn(TAG, "Can't start purchase sequence because " + sequenceName
					+ " is in progress.");
		}
		return billingSupported && !sequenceRunning;
	}

	/**
	 * Example: coins "K1", unitPrice "120" give {"key":"K1","unitPrice":"120"}. A serialization
	 * error is logged and whatever was put so far is returned.
	 */
	private static String buildPurchaseInfo(final String coins, final String unitPrice) {
		final JSONObject object = new JSONObject();
		try {
			object.put("key", coins);
			object.put("unitPrice", unitPrice);
		} catch (final JSONException e) {
			Logger.warn(TAG, "json serialize error:", e);
		}
		return object.toString();
	}
	
    /**
     * Asks the service for a buy intent and wraps its BUY_INTENT parcelable in an intent for
     * GoogleInAppBillingV3Activity. It throws BillingException with -1001 on a remote error, or
     * with the service's code when that code is not 0.
     */
    private Intent createBuyIntent(final String itemId, final String info) throws BillingException {
        Bundle buyIntentBundle = null;
		try {
			// API version 3, item type "inapp". info travels as the developer payload and comes
			// back inside the signed purchase data.
			buyIntentBundle = billingService.getBuyIntent(3,
					activityListener.getActivity().getPackageName(), itemId,
					"inapp", info);
		} catch (final RemoteException ex) {
			Logger.warn(TAG,
					"RemoteException while launching purchase flow", ex);
			throw new BillingException(-1001,
					"Remote exception while starting purchase flow");
		}

        int response = getResponseCode(buyIntentBundle);
        if (response != 0) {
            Logger.error(TAG, "Unable to buy item, Error response: " + getResponseMessage(response));
            throw new BillingException(response,
                    "Unable to buy item");
        }

		final Activity activity = this.activityListener.getActivity();
		// Uses the application context. The caller starts the intent from the current activity.
		final Intent intent = new Intent(activity.getApplicationContext(),
				GoogleInAppBillingV3Activity.class);
		intent.putExtra("BUY_INTENT",
				(Parcelable) buyIntentBundle
						.getParcelable("BUY_INTENT"));
		// Lets the buy activity report stages under the same order id.
		intent.putExtra("mbgaOrderId", orderId);

		Logger.debug(TAG, "Launching buy activity for " + itemId + ".");
		return intent;
	}

	/**
	 * Fails with -1011 instead of queueing. Callers pass the name that they later give to
	 * endSequence.
	 */
	private void beginSequence(final String nextSequence)
			throws BillingException {
		if (this.sequenceRunning) {
			Logger.error(TAG, "Can't start " + nextSequence
					+ " sequence because " + this.sequenceName
					+ " is in progress.");
			throw new BillingException(-1011, "Cannot enter into "
					+ nextSequence + " sequence.");
		} else {
			this.sequenceName = nextSequence;
			this.sequenceRunning = true;
			Logger.debug(TAG, "Starting " + nextSequence
					+ " sequence.");
		}
	}

	/**
	 * null forces the release of whatever sequence is running. A name that does not match only
	 * logs a warning, and the lock is released in every case, setting the name to the literal text
	 * "null".
	 */
	final void endSequence(final String sequence) {
		if (sequence == null) {
			Logger.debug(TAG, "Exit from any sequence.");
		} else {
			Logger.debug(TAG, "Exit from " + sequence + ".");
			if (!sequence.equals(this.sequenceName)) {
				Logger.warn(TAG, "In unexpected operation.  Expected:" + sequence
						+ ", Now:" + this.sequenceName);
			}
		}
		this.sequenceName = "null";
		this.sequenceRunning = false;
	}

	/**
	 * A missing code counts as 0, Integer and Long are accepted, and any other type throws
	 * RuntimeException.
	 */
	private static int getResponseCode(final Bundle b) {
		final Object o = b.get("RESPONSE_CODE");

		int response = 0;

		if (o == null) {
			Logger.debug(TAG, "Bundle with null response code, assuming OK (known issue)");
			response = 0;
		} else if (o instanceof Integer) {
			response = ((Integer) o).intValue();
		} else if (o instanceof Long) {
			response = (int) ((Long) o).longValue();
		} else {
			Logger.error(TAG, "Unexpected type for bundle response code.");
			Logger.error(TAG, o.getClass().getName());
			throw new RuntimeException(
					"Unexpected type for bundle response code: "
							+ o.getClass().getName());
		}

		return response;
	}

	/**
	 * Turns a code into text for logs. Codes of -1000 and below index the local table, and the
	 * rest index the service table shifted by 4.
	 */
	private static String getResponseMessage(final int response) {
		final String[] commonMessages = "-4:OK, Item not owend/-3:OK, Purchase already processed/-2:OK, Purchase already processed and consumed successfully/-1:Complete Success/0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned"
				.split("/");
		final String[] mbgaSpecificMessages = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Bad response received from Ralnevan server"
				+ "/-1009:Some server error in Ralnevan server" + "/-1010:Failed signature validation in Ralnevan server"
				+ "/-1011:Cannot start sequence because another sequence is running"
				+ "/-1012:Google in-app billing V3 is not supported in this device"
				+ "/-1013:Unknown error in Ralnevan server"
				+ "/-1014:Unknown error").split("/");

		String msg = "";
		if (response <= -1000) {
			// Example: -1008 gives i = 8, which is "-1008:Bad response received". -1015 gives i =
			// 15, past the last index 14, and so yields "-1015:Unknown IAB Helper Error".
			final int i = -1000 - response;
			if (i < 0 || i >= mbgaSpecificMessages.length)
				msg = String.valueOf(response) + ":Unknown IAB Helper Error";
			else
				msg = mbgaSpecificMessages[i];
		} else {
			// Example: 7 gives i = 11, which is "7:Item Already Owned". 9 gives 13, which is out
			// of range, and -5 gives -1. Both produce "<code>:Unknown".
			final int i = response + 4;
			if (i < 0 || i >= commonMessages.length)
				msg = String.valueOf(response) + ":Unknown";
			else
				msg = commonMessages[i];
		}

		return msg;
	}

	/**
	 * Reports -1012 to the given callback, either after the user confirms or right away when the
	 * dialog cannot be shown. Through notifyResult this reaches onFailure.
	 */
	private void showUnsupportedDialog(final PurchaseCallback callback) {
        final String message = localize("この端末ではIn App Billing決済を利用できません。管理者にお問い合わせください。");
        final String okButtonTitle = localize("OK");
        try {
			AlertDialogManager.getInstance().showAlert("", message, okButtonTitle,
			        new AlertDialogManager.DialogButtonCallback() {
			            @Override
			            public final void onConfirm() {
			                Logger.info(TAG, "confirmed:" + message);       
			                Logger.warn(TAG, "BillingService is not supported in this console.");
			                notifyResult(-1012,
			                        "BillingService is not supported in this console.", callback);
			            }
			        });
		} catch (SDKException e) {
			Logger.warn(TAG, "showing confirm dialog error:", e);
            notifyResult(-1012,
                    "BillingService is not supported in this console.", callback);
		}
	}

	/**
	 * Falls back to the key itself when StringResources throws IllegalStateException. Other
	 * exceptions pass through to the caller.
	 */
	static String localize(final String origin) {
		String s;
		try {
			s = StringResources.getString(origin);
		} catch (final IllegalStateException e) {
			s = origin;
		}
		return s;
	}

	/**
	 * Binds with BIND_AUTO_CREATE. The connection callbacks keep billingService, billingSupported
	 * and enabled up to date. The context passed in is the one that must later be handed to
	 * unbindBillingService.
	 */
	private void bindBillingService(final Context context) {
		Logger.debug(TAG, "GoogleInAppBillingV3Controller.bindBillingService()");
		if (serviceConnection != null) {
			Logger.error(TAG, "Billing serviceConnection instance is still alive!");
		}
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				// Wraps the binder in the AIDL proxy, so later calls become IPC calls that may
				// throw RemoteException.
				billingService = IInAppBillingService.Stub.asInterface(service);
				try {
					// A remote error counts as unsupported, which blocks canStartPurchase.
					billingSupported = billingService.isBillingSupported(3, context.getPackageName(), "inapp") == 0;
				} catch (final RemoteException e) {
					billingSupported = false;
				}
				// Without v3 support the callers take the legacy market billing instead.
				enabled = billingSupported;
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				// Only the service fields are reset. serviceConnection stays set until
				// unbindBillingService runs.
				billingService = null;
				billingSupported = false;
			}
		};
		// The intent is made explicit by setting the package, which current Android versions
		// require for bindService.
		context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void unbindBillingService(final Context context) {
		// Without a live connection this does nothing, so calling it twice, or before any bind, is
		// harmless.
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
	}

	/**
	 * Posts one receipt on a worker thread and reports the result on the UI thread. onPreExecute
	 * shows a spinner, doInBackground posts the receipt and consumes the item, and onPostExecute
	 * either offers a retry or calls notifyResult. purchaseData is kept so that a retry can resend
	 * the same receipt.
	 */
	public final class ReceiptSendTask extends AsyncTask<PurchaseData, Integer, PurchaseResult> {
		PurchaseData purchaseData;
		private ProgressDialog progressDialog;

		private Activity dialogActivity;

		@Override
		protected final void onPreExecute() {
			Logger.debug(TAG, "sending purchase data...");
			// Runs on the UI thread before doInBackground starts.
			DeviceInfo.reportStage(orderId, "06:sendIABReceipt");
			
			showProgressDialog();
		}

		@Override
		protected final PurchaseResult doInBackground(final PurchaseData... params) {
			return sendReceiptRequest(params);
		}

		@Override
		protected final void onProgressUpdate(final Integer... progresses) {
			Logger.verbose(TAG, "PurchaseTask progress:" + progresses[0]);
			// The spinner is tied to one activity. If another activity is now on top, it is
			// recreated there on the next progress step.
			if (ActivityStateManager.getInstance().getTopActivity() != dialogActivity) {
				showProgressDialog();
			}
		}

		@Override
		protected final void onPostExecute(final PurchaseResult pr) {
			dismissProgressDialog();

			// Released before any retry, because the retry calls sendReceipt, which claims "Coin
			// Purchase" again.
			endSequence("Coin Purchase");

			// -1008 covers every network-class failure: an I/O error, an unreadable body, invalid
			// JSON and a non-200 HTTP status. Only those failures offer a retry. Other codes go
			// straight to notifyResult.
			if (pr.code == -1008) {
				DeviceInfo.reportStage(orderId, "08:invokeIABSendReceiptRetry");
				
				final AlertDialogManager.DialogListener retryListener = new AlertDialogManager.DialogListener() {

					@Override
					public final void onConfirm() {
						Logger.debug(TAG, "re-launching coin purchase flow.");
						DeviceInfo.reportStage(orderId, "08-1:invokeIABSendReceiptRetryGo");
						// Resends the same receipt in a new task. The item was not consumed on
						// this path, so it is still available.
						sendReceipt(purchaseData);
					}

					@Override
					public final void onCancel() {
						DeviceInfo.reportStage(orderId, "08-2:invokeIABSendReceiptRetryUserCanceled");
						
						final String title = localize("ネットワークエラー");
						final String message = localize("購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。");
						final String positiveButton = localize("OK");
						try {
							AlertDialogManager.getInstance().showAlert(title, message, positiveButton, new AlertDialogManager.DialogButtonCallback() {
								
								@Override
								public void onConfirm() {
									notifyResult(pr.code, pr.message);
								}
							});
						} catch (SDKException e) {
							Logger.info(TAG, "could not show retry-confirmation-dialog.", e);
							notifyResult(pr.code, pr.message);
						}
					}
				};
            final String title = localize("ネットワークエラー");
            final String message = localize("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。");
            final String positiveButton = localize("再試行");
            final String negativeButton = localize("キャンセル");
            try {
    			AlertDialogManager.getInstance().showConfirmDialog(title, message, positiveButton, negativeButton, retryListener);
    		} catch (SDKException e) {
    			Logger.info(TAG, "could not show retry-confirmation-dialog.", e);
                // If the confirm dialog cannot be shown, the failure is reported with no retry
                // offered.
                notifyResult(pr.code, pr.message);
    		}
        } else {
            notifyResult(pr.code, pr.message);
        }
		}

		private void showProgressDialog() {
			// Any earlier spinner is dismissed first, so at most one exists per task.
			dismissProgressDialog();

			final Activity topActivity = ActivityStateManager.getInstance().getTopActivity();
			// With no top activity no spinner is shown, and dialogActivity stays null until a
			// later progress step finds one.
			if (topActivity != null) {
				dialogActivity = topActivity;
				progressDialog = new ProgressDialog(topActivity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(localize("購入データを\n送信中です..."));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		private void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				dialogActivity = null;
			}
		}

		/**
		 * Posts the receipt and maps the server's JSON status to a result code. Progress steps run
		 * 0, 10, 50, 60, 70 and 90. Each step may move the spinner to a new activity.
		 */
		private PurchaseResult sendReceiptRequest(final PurchaseData... params) {
            purchaseData = params[0];
			publishProgress(0);
            int retval = -1;
            String msg = "";

			final String requestBody = buildRequestBody(purchaseData);

			Logger.debug(TAG, "Http request body is " + requestBody);
			publishProgress(10);

			// send request to API.
			HttpResponse httpResponse;
			try {
                DeviceInfo.reportOrderStage(orderId, "06-1:sendIABReceipt", purchaseData.signedData);
				// postReceipt returns null when the server configuration is not available yet.
				httpResponse = postReceipt(requestBody);
                DeviceInfo.reportStage(orderId, "06-2:sendIABReceiptDone");
				publishProgress(50);
			} catch (final ClientProtocolException ex) {
				Logger.warn(TAG, "doSendRequest error", ex);
                DeviceInfo.reportStage(orderId, "06-3:sendIABReceiptFailed");
	        	return PurchaseResult.create(
	        			-1008, "Network error on doSendRequest()");

			} catch (final IOException ex) {
				Logger.warn(TAG, "doSendRequest error", ex);
                DeviceInfo.reportStage(orderId, "06-4:sendIABReceiptFailed");
	        	return PurchaseResult.create(
	        			-1008, "Network error on doSendRequest()");
			}

			// Only HTTP 200 goes on to parse the body. Any other status becomes -1008 further
			// down.
			if (httpResponse != null
					&& httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Logger.debug(TAG,
						"sendPurchseRequest networking is ok.");

				final HttpEntity entity = httpResponse.getEntity();
				String responseBody = null;
				try {
					// The entity was buffered in postReceipt, so it can still be read after the
					// connection manager shut down.
					responseBody = EntityUtils.toString(entity, "UTF-8");
				} catch (final Exception ex) {
					Logger.warn(TAG, "internal error", ex);
                    retval = -1008;
                    DeviceInfo.reportStage(orderId, "06-6:sendIABReceiptFailed");
	            	return PurchaseResult.create(retval, "Unexpected response was found.");
				}

                Logger.debug(TAG, "Http response is " + responseBody);
				publishProgress(60);

				JSONObject responseJson = null;
				try {
					 responseJson = new JSONObject(responseBody);
				} catch (JSONException e){
					Logger.error(TAG, "Http response is not right json:" + responseBody);
                    DeviceInfo.reportStage(orderId, "06-7:sendIABReceiptFailed");

	            	return PurchaseResult.create(
	            			-1008,
	            			"Response json error");
				}
				
				// A body without "status" is treated as 500 and ends in the default case, -1013.
				final int statusNo = responseJson.optInt(
						"status", 500);

				// this receipt has already been processed but still needs to be consumed.
				if (statusNo == 200) {
                    Logger.info(TAG, "This purchase data was already processed.");
				
                    DeviceInfo.reportOrderStage(orderId, "06-13:sendIABReceiptAlreadyProcessed", String.valueOf(statusNo));
					
					publishProgress(70);

					// A failed consume downgrades the code from -3 to -2. Both reach onCancel, and
					// the item stays owned until a later consume.
					final boolean isConsumed = consumePurchase(purchaseData);
					
					if (isConsumed) {
						msg = "Complete success(Already processed).";
						retval = -3;
                        DeviceInfo.reportOrderStage(orderId, "06-14:sendIABReceiptAlreadyProcessedConsumedSuccessfully", String.valueOf(statusNo));
					} else {
						msg = "Success(Already processed).";
						retval = -2;
                        DeviceInfo.reportOrderStage(orderId, "06-15:sendIABReceiptAlreadyProcessedConsummingFailed", String.valueOf(statusNo));
					}

					publishProgress(90);
				} else if (statusNo == 0){ // 0 status is success
					Logger.info(TAG, "This purchase data was processed successfully.");
                    DeviceInfo.reportStage(orderId, "06-8:sendIABReceiptSuccess");

					final Timer oneShot = new Timer(false);
					timer = oneShot;
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							oneShot.cancel();
						}
					}, 5000L);

					publishProgress(70);

					// Consumed gives -1, not consumed gives 0. Both reach onSuccess.
					final boolean isConsumed = consumePurchase(purchaseData);
					
					if (isConsumed) {
						msg = "Complete success.";
						retval = -1;
                        DeviceInfo.reportOrderStage(orderId, "06-9:sendIABReceiptSuccessConsumedSuccessfully", String.valueOf(statusNo));
					} else {
						msg = "Success.";
						retval = 0;
                        DeviceInfo.reportOrderStage(orderId, "06-10:sendIABReceiptSuccessConsummingFailed", String.valueOf(statusNo));
					}

					publishProgress(90);

				} else { // status was not 0 OR 200. it means that we cannot process this request
					String errorMessage = null;
					// These failures return without consuming, so the purchase stays owned and
					// checkOrphanedReceipt can find it later. 100 maps to -1009, 103 to -1010, and
					// any other status to -1013.
					switch (statusNo) {
					case 100:
						errorMessage = "This purchase request was failed("
								+ statusNo + "):" + purchaseData.signedData;
						Logger.error(TAG, errorMessage);
						retval = -1009;
			            msg = "Internal server error";
			            DeviceInfo.reportOrderStage(orderId, "06-11:sendIABReceiptFailed", String.valueOf(statusNo));
						break;
					case 103:
						errorMessage = "This purchase signature was invalid("
								+ statusNo + "):" + purchaseData.signedData;
						Logger.error(TAG, errorMessage);
						retval = -1010;
			            msg = "Signature error";
			            DeviceInfo.reportOrderStage(orderId, "06-12:sendIABReceiptFailed", String.valueOf(statusNo));
						break;
					default:
						errorMessage = "Unknown purchase api response("
								+ statusNo + "):" + responseJson.toString();
						Logger.error(TAG, errorMessage);
						retval = -1013;
						msg = "Unknown error in Ralnevan server";
                        DeviceInfo.reportOrderStage(orderId, "06-16:sendIABReceiptFailed", String.valueOf(statusNo));
						break;
					}

                    PurchaseResult pr = PurchaseResult.create(retval,msg);
					return pr;
				}
			} else {// no response or status was not 200

                // Every response header goes into the error log, one "name:value" per line.
                final StringBuffer headers = new StringBuffer();
				for (final Header h : httpResponse.getAllHeaders()) {
				    headers.append(h.getName() + ":" + h.getValue() + "\n");
				}
				Logger.error(TAG,
						"sendPurchseRequest network error:\n" + httpResponse.getStatusLine()
								+ "\n" + headers);
                DeviceInfo.reportOrderStage(orderId, "06-5:sendIABReceiptFailed", httpResponse.getStatusLine().getReasonPhrase());
                // -1008 makes onPostExecute offer the retry dialog.
                retval = -1008;
				msg = "Bad response on sendPurchaseRequest()";
			}

			// Return the result
            return PurchaseResult.create(retval, msg);
		}

        /**
         * Returns true only when the service answers consumePurchase with 0. A remote error or a
         * non-zero code is wrapped in a BillingException, which is logged and ends that attempt.
         * With tries at 0, the loop makes exactly one attempt.
         */
        private boolean consumePurchase(final PurchaseData data) {
            boolean isConsumed = false;
            int tries = 0;
            for (int i = 0; i <= tries; i++) {
                try {
                    final String desc = data.productId + "(" + data.purchaseToken + ")";
                    Logger.debug(TAG, "Consuming " + desc);

                    DeviceInfo.reportOrderStage(orderId, "07:invokeIABConsuming", data.purchaseToken);
                    
                    final String token = data.purchaseToken;
                
					final Activity activity = activityListener.getActivity();
					int r;
					try {
						// Blocking IPC call, made here on the task's worker thread.
						r = billingService.consumePurchase(3, activity.getPackageName(), token);
					} catch (final RemoteException ex) {
						Logger.warn(TAG, "Remote error on consuming " + desc, ex);
                        DeviceInfo.reportOrderStage(orderId, "07-3:invokeIABConsumingFailed", ex.getMessage());
						throw new BillingException(-1001,
								"Remote exception while consuming.");
					}
					
                    if (r != 0) {
                        Logger.error(TAG, "Error consuming " + desc + ". " + getResponseMessage(r));
                        DeviceInfo.reportStage(orderId, "07-2:invokeIABConsumingFailed");
                        throw new BillingException(r, "Error consuming " + desc);
                    } else {
                        Logger.debug(TAG, "Successfully consumed " + desc);
                        DeviceInfo.reportStage(orderId, "07-1:invokeIABConsumingSuccess");
                        isConsumed = true;
                        break;
                    }
                } catch (BillingException ex) {
                    Logger.warn(TAG, i + ": " + ex.message, ex);
                }
            }
            return isConsumed;
        }
		
		/**
		 * Builds a fresh client for every request, and shuts it down once the body is read into
		 * memory. The host, port and scheme come from the server's IAB API URL, and the path is
		 * always "/_api_currency_purchase".
		 */
		private HttpResponse postReceipt(String requestBody) throws ClientProtocolException, IOException {
			// SchemeRegistry for both http and https requests
			final SchemeRegistry registry = new SchemeRegistry();
			// Default ports 80 and 443. They apply when the IAB API URL names no port and
			// uri.getPort() gives -1.
			registry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			final SSLSocketFactory sslSocketFactory = SSLSocketFactory
					.getSocketFactory();
			registry.register(new Scheme("https", sslSocketFactory, 443));

			final BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			final Uri.Builder b = new Uri.Builder();
			// Path only. The host comes from the HttpHost passed to execute, so the post line
			// stays relative.
			b.path("/_api_currency_purchase");

			final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, registry);

			final DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
			// make post request
			final HttpPost post = new HttpPost(b.build().toString());

			post.setHeader("Content-Type", "application/json");
			
			final String iabApiUrl;
			try {
				iabApiUrl = ServerConfig.getInstance().getIapApiUrl();
			} catch (SDKException e) {
				Logger.warn(TAG, "SDK is not initialize yet", e);
				// The manager is shut down before returning null.
				cm.shutdown();
				return null;
			}
			
            Logger.debug(TAG, "IAB API URL is " + iabApiUrl);
	        final Uri uri = Uri.parse(iabApiUrl);        

            // The scheme, host and port are taken from the configured URL.
            final HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			// Must come before execute so that the credentials are in place for the request.
			addBasicAuth(target, httpClient);
			post.setEntity(new StringEntity(requestBody, "UTF-8"));

            Logger.debug(TAG, "HTTP Post is " + post);

			try {
				final HttpResponse httpResponse = httpClient.execute(target, post);
				if (httpResponse.getEntity() != null) {
					// The body is copied into memory before the finally block shuts down the
					// connection manager.
					httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
				}
				return httpResponse;
			} finally {
				cm.shutdown();
			}
		}
		
	    /**
	     * Looks up "basicAuth" entries in the internal debug config. The first entry whose "host"
	     * equals the target host sets credentials scoped to that host, port and realm. A missing
	     * config, a missing array or an entry lacking any field ends the search silently, with no
	     * credentials set.
	     */
	    private void addBasicAuth(final HttpHost target, final DefaultHttpClient httpClient) {
	        
	        final JSONObject config = Ralnevan.readInternalDebugConfig();
	        if (config != null) {
	            try {
	                final JSONArray basicAuthArray = config.getJSONArray("basicAuth");
	                for( int i = 0; i < basicAuthArray.length(); i++ ) {
	                    final JSONObject basicAuthData = basicAuthArray.getJSONObject(i);
	                    Logger.verbose(TAG, "Auth Candidate:" + basicAuthData.optString("host"));
	                    final String hostName = basicAuthData.getString("host");
	                    final String realm = basicAuthData.getString("realm");
	                    final String userName = basicAuthData.getString("id");
	                    final String password = basicAuthData.getString("password");
	                    
	                    if (hostName.equals(target.getHostName())) {
	                    	httpClient.getCredentialsProvider().setCredentials(
	                    		new AuthScope(target.getHostName(), target.getPort(), realm),
	                    		new UsernamePasswordCredentials(userName, password));
	                    	return;
	                    }
	                }	                	                
	                
	            } catch (final JSONException e) {
	                // no authentication
	            }
	        }                
	    }
		
		/**
		 * Example body:
		 * {"method":"google_checkout_v3","app_id":"<app>","user_id":"<user>","signed_data":"<json>","signature":"<sig>"}.
		 * The server checks signed_data against signature.
		 */
		private String buildRequestBody(final PurchaseData data) {
			final String appId = GameSettings.getInstance().getAppId();
			final String userId = UserSession.getInstance().getUserId();

			final JSONObject object = new JSONObject();
			try {
				object.put("method",
						"google_checkout_v3");
	            object.put("app_id", appId);
				object.put("user_id", userId);
				object.put("signed_data", data.signedData);
				object.put("signature", data.signature);
			} catch (final JSONException e) {
				Logger.warn(TAG, "json serialize error:", e);
			}

			return object.toString();
		}
	}
}
