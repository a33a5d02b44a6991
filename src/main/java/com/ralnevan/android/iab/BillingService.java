package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.android.iab.PurchaseParser.PurchaseInfo;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sends in-app billing requests to Android Market and forwards the
 * responses to {@link BillingRegistry}.
 */
public class BillingService extends Service implements ServiceConnection {
	/**
	 * Static, so the connection and both request tables are shared by every instance. Null means
	 * not connected, and tryExecute fails while it is null.
	 */
	private static IMarketBillingService marketService;

	/** The list of requests that are pending while we are waiting for the
	 * connection to the MarketBillingService to be established.
	 */
	private static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

	/** The list of requests that have been sent to Android Market itself. */
	private static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();

	/**
	 * Handles the billing intents delivered to this service.
	 * 
	 * @param intent
	 *            the intent; its action selects the work to do
	 * @param startId
	 *            an identifier for the invocation instance of this
	 *            service
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		String action = intent.getAction();
		Logger.info("BillingService", "handleCommand() action: " + action);
        
        // Only these four actions do anything; an unknown action is logged and otherwise ignored.
        if (CONFIRM_NOTIFICATION.equals(action)) {
            String[] notifyIds = intent.getStringArrayExtra("notification_id");
            confirmNotifications(startId, notifyIds);
        } else if (GET_PURCHASE_INFORMATION.equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            // A single notification id is wrapped in an array because the request only takes
            // arrays.
            String[] notifyIds = new String[] {
                    notifyId
            };
            new GetPurchaseInfoRequest(startId, notifyIds).execute();
        } else if (PURCHASE_STATE_CHANGED.equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            verifyPurchase(startId, signedData, signature);
        } else if (RESPONSE_CODE.equals(action)) {
            // A missing id becomes -1, which matches no tracked request, so only the remove in
            // handleResponse has any effect.
            long requestId = intent.getLongExtra("request_id", -1L);
            // A missing code falls back to RESULT_ERROR, so an incomplete broadcast reads as a
            // failure.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    Consts.ResponseCode.RESULT_ERROR.ordinal());
            Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(responseCodeIndex);
            handleResponse(requestId, responseCode);
        }
        
	}

	/**
	 * Binds to the MarketBillingService and returns true if the bind succeeded.
	 */
	private boolean bindMarketService() {
		try {
        		Logger.info("BillingService", "binding to Market billing service");
        
			// Any earlier binding is dropped first so connections do not stack;
			// unbindMarketService swallows the not-bound case.
			unbindMarketService();
			// setPackage makes the intent explicit, so only the Market app can answer the bind.
			Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
			// true only means the bind has started. The connection arrives later in
			// onServiceConnected, which is why callers queue their requests.
			if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return true;
			} else {
                Logger.error("BillingService", "Could not bind to service.");
            }
		} catch (SecurityException e) {
			Logger.error("BillingService", "Security exception: " + e);
		}
        return false;
	}
	
	
	/**
	 * Checks if in-app billing is supported.
	 * 
	 * @return {@code true} if the request was executed or queued
	 */
	public final boolean checkBillingSupported() {
        Logger.debug("BillingService", "Start checkBillingSupported.");
        return new CheckBillingRequest().execute();
    }
	
	/**
	 * Requests a purchase for an item of a given name.
	 * 
	 * @param itemId
	 *            the unique product identifier of an item
	 * @param developerPayload
	 *            a developer content which is saved on google server
	 *            and later retrieved on each purchase update
	 * @return {@code true} if the request was executed or queued
	 */
    public final boolean requestPurchase(final String itemId,
            final String developerPayload) {
		return new PurchaseRequest(itemId, developerPayload).execute();
	}
	
    /**
     * Confirms the given notifications to Android Market.
     * 
     * @return {@code true} if the request was executed or queued
     */
	
	private boolean confirmNotifications(final int startId,
        final String[] notifyIds) {
		return new ConfirmNotificationsRequest(startId, notifyIds)
				.execute();
	}

    /**
     * Parses the purchase data and reports it with its signature; the controller
     * confirms the notifications once the payment server has accepted the receipt.
     * 
     * @param signedData
     *            signed JSON string (signed, not encrypted)
     * @param signature
     *            signature
     */
    protected void verifyPurchase(final int startId, final String signedData,
            final String signature) {
        ArrayList<PurchaseInfo> purchases = PurchaseParser.parsePurchaseData(
                signedData, signature);
        // null means the data failed to parse or its nonce was unknown; nothing is forwarded and
        // no notification is confirmed.
        if (purchases != null) {
            BillingRegistry.onPurchaseStateChange(signedData, signature);
        }
    }

    /**
     * This is called when we receive a response code from Android Market for a
     * given request that we made. This is used for reporting various errors and
     * completion of purchases.
     * 
     * @param requestId
     *            the identifier used to represent this request
     * @param responseCode
     *            the result from a given request
     */
    protected void handleResponse(final long requestId, final Consts.ResponseCode responseCode) {
        // The entry is removed after it is handled, so each request receives at most one onResult;
        // unknown ids are just removed.
        BillingRequest request = requestsById.get(requestId);
        if (request != null) {
            Logger.debug("BillingService", request.getClass().getSimpleName()
                    + ": " + responseCode);
            request.onResult(responseCode);
        }
        requestsById.remove(requestId);
    }
    
    protected static BillingRequest getRequest(final long requestId) {
        return requestsById.get(requestId);
    }

	@Override
	public IBinder onBind(final Intent intent) {
		// Returns null, so clients cannot bind to this service; it is driven only through start
		// intents.
		return null;
	}
	
	public final void attachContext(final Context base) {
		// Gives the service the Context it needs for bindService and getPackageName; call this
		// before sending any request.
		attachBaseContext(base);
	}

	/**
	 * {@link ServiceConnection} callback when the Service is connected to.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.debug("BillingService", "Billing service connected");
		marketService = IMarketBillingService.Stub.asInterface(service);
		// -1 means none of the drained requests came from onStart. The highest startId seen is the
		// one stopped.
		int startId = -1;
		while (true) {
			// peek, and remove only after success, so a request that fails stays at the head for
			// the next connection.
			BillingRequest request = pendingRequests.peek();
            if (request == null) {
                break;
            }
			if (request.tryExecute()) {
                pendingRequests.remove();
                // stopSelf(int) stops the service only if no newer start has arrived, so the
                // highest id is kept.
                if (startId < request.getStartId()) {
                    startId = request.getStartId();
                }
            } else {
                // A failed send has cleared marketService. Rebinding leaves the rest of the queue
                // waiting for the next onServiceConnected.
                bindMarketService();
                return;
            }
		}
		// Requests created with startId -1 never stop the service.
		if (startId >= 0) {
            Logger.info("BillingService", "stopping service, startId: " + startId);
            stopSelf(startId);
		}
	}

	/**
	 * {@link ServiceConnection} callback when the Service is disconnected.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.warn("BillingService", "Billing service disconnected");
		// Later executes fail tryExecute, rebind and queue until the connection returns.
		marketService = null;
	}

	/**
	 * Unbinds from the MarketBillingService.
	 */
	public final void unbindMarketService() {
		try {
            unbindService(this);
            Logger.debug("BillingService", "Service was unbinded.");
        } catch (IllegalArgumentException e) {
			// Not bound; nothing to unbind.
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindMarketService();
	}

	/**
	 * A request is sent at once when connected; otherwise it is queued and sent on reconnection.
	 * Only requests with a non-negative id are tracked for a response.
	 */
	abstract class BillingRequest {
		
		/** The startId of the {@link BillingService#onStart(Intent, int)}. */
		private final int startId;
		
		/** The request ID assigned by Android Market. */
		protected long requestId;

		/**
		 * @param startId
		 *            the startId from the
		 *            {@link BillingService#onStart(Intent, int)} method.
		 */
		public BillingRequest(final int startId) {
			this.startId = startId;
		}
		
		public final int getStartId() {
			return startId;
		}

		/**
		 * Run the request, starting the connection if necessary.
		 * 
		 * @return {@code true} if the request was executed or queued;
		 *     {@code false} if there was an error starting the
		 *     connection
		 */
		public final boolean execute() {
            if (tryExecute()) {
                return true;
            } else if (bindMarketService()) {
                // Queued only after the bind has started. If the bind fails, the request is
                // dropped and false is returned.
                pendingRequests.add(this);
                Logger.info("BillingService", "No network connection and be pending request.");
                return true;
            } else {
                Logger.error("BillingService", "No network connection and No binding market billing service");
                return false;
            }
		}
		
        public final boolean tryExecute() {
            Logger.debug("BillingService", getClass().getSimpleName());
            if (marketService != null) {
                try {
                    requestId = sendRequest();
                    Logger.debug("BillingService", "request id: " + requestId);
                    // Negative ids are not stored, so a request that returns one never receives
                    // onResult.
                    if (requestId >= 0L) {
                        requestsById.put(requestId, this);
                    }
                    // true means the request was sent, even when its id was not tracked.
                    return true;
                } catch (RemoteException e) {
                    onRemoteError(e);
                }
            }
            return false;
        }

		/**
		 * Called when the remote MarketBillingService threw while sending the request.
		 * @param e the exception thrown by the remote service
		 */
		protected void onRemoteError(final RemoteException e) {
			Logger.warn("BillingService", "remote billing service crashed");
			// Clearing the connection makes the caller fall back to rebinding and queueing.
			marketService = null;
		}

		protected void onResult(final Consts.ResponseCode responseCode) {}

		/**
		 * Run the request on the remote service.
		 * @return the request ID for the request, in case we want to keep track
		 * of it.
		 * @throws RemoteException if there is an error making the request
		 */
		protected abstract long sendRequest() throws RemoteException;
		
		/**
		 * Creates a bundle that contains the billing request name, the Market
		 * billing protocol version and the package name.
		 * <br>BILLING_REQUEST: <i>(a string)</i>
		 * <br>API_VERSION: <i>(an int)</i>
		 * <br>PACKAGE_NAME: <i>(a string)</i>
		 * @param method the method name
		 * @return a Bundle with these entries
		 */
		protected final Bundle makeRequestBundle(final String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		/**
		 * Log response codes.
		 * @param method the method we are logging
		 * @param response the response bundle we received
		 */
		protected static void logResponse(final String method, final Bundle response) {
		    Consts.ResponseCode responseCode = Consts.ResponseCode
		            .valueOf(response.getInt("RESPONSE_CODE"));
		    Logger.info("BillingService", method + " received " + responseCode.toString());
		}
	}
    /**
     * Wrapper class that checks if in-app billing is supported.
     */
	final class CheckBillingRequest extends BillingRequest {
		public CheckBillingRequest() {
			super(-1); // This object is never created as a side effect of
						// starting this service so we pass -1 as the startId
						// to indicate that we should not stop this service
						// after executing this request.
		}
		
		@Override
		protected final long sendRequest() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			Bundle response = marketService.sendBillingRequest(request);
			int responseCodeIndex = response.getInt("RESPONSE_CODE");
			Logger.info("BillingService", "CheckBillingSupported response code: " +
					Consts.ResponseCode.valueOf(responseCodeIndex));
			// Only RESULT_OK counts as supported; every other code reports false.
			boolean checkResponse = (responseCodeIndex == Consts.ResponseCode.RESULT_OK.ordinal()) 
			                                               ? true
			                                               : false;
			BillingRegistry.onBillingSupported(checkResponse);
			// The result was already delivered above, so there is no response to track.
			return Consts.INVALID_REQUEST_ID;
		}
	}
	
    /**
     * Wrapper class that requests a purchase.
     */
    final class PurchaseRequest extends BillingRequest {
        public final String itemId;
        public final String developerPayload;
        
        public PurchaseRequest(final String itemId, final String developerPayload) {
            super(-1); // This object is never created as a side effect of
            // starting this service so we pass -1 as the startId
            // to indicate that we should not stop this service
            // after executing this request.
            this.itemId = itemId;
            this.developerPayload = developerPayload;
        }
        
        @Override
        protected final long sendRequest() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", itemId);                
            // The payload key is left out entirely when there is no payload.
            if (developerPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", developerPayload);
            }
            
            Bundle response = marketService.sendBillingRequest(request);
            PendingIntent pendingIntent = response
                    .getParcelable("PURCHASE_INTENT");
            long requestId = Consts.INVALID_REQUEST_ID;
            
            // Without an intent no buy page opens, and the invalid id means no onResult will
            // follow.
            if (pendingIntent == null) {
                Logger.error("BillingService", "Error with requestPurchase");
            } else {
                Intent intent = new Intent();
                // Let billing registry handle the intent
                BillingRegistry.startBuyPageActivity(pendingIntent, intent);
                // The id is read only after the buy page has been started.
                requestId = response.getLong("REQUEST_ID", Consts.INVALID_REQUEST_ID);
            }
            
            return requestId;
        }
        @Override
        protected final void onResult(final Consts.ResponseCode responseCode) {
            BillingRegistry.onRequestPurchaseResponse(this, responseCode);
        }
    }
    
    final class GetPurchaseInfoRequest extends BillingRequest {
        final String[] notifyIds;
        long nonce;
        
        public GetPurchaseInfoRequest(final int startId,
                final String[] notifyIds) {
            super(startId);
            this.notifyIds = notifyIds;
        }
        
        @Override
        protected final long sendRequest() throws RemoteException {
            // The nonce is registered before sending; the parser refuses signed data whose nonce
            // it did not issue.
            nonce = PurchaseParser.nextNonce();
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", nonce);
            request.putStringArray("NOTIFY_IDS", notifyIds);
            Bundle response = marketService.sendBillingRequest(request);
            logResponse("getPurchaseInformation", response);
            return response.getLong("REQUEST_ID",
                    Consts.INVALID_REQUEST_ID);
        }
        
        @Override
        protected final void onRemoteError(final RemoteException e) {
            super.onRemoteError(e);
            // The nonce is withdrawn so it cannot validate later data; a queued retry draws a
            // fresh one.
            PurchaseParser.removeNonce(nonce);
        }
    }
    
    /**
     * Wrapper class that confirms a list of notifications to the server.
     */
    final class ConfirmNotificationsRequest extends BillingRequest {
        final String[] notifyIds;
        
        public ConfirmNotificationsRequest(final int startId,
                final String[] notifyIds) {
            super(startId);
            this.notifyIds = notifyIds;
        }
        
        @Override
        protected final long sendRequest() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notifyIds);
            Bundle response = marketService.sendBillingRequest(request);
            logResponse("confirmNotifications", response);
            return response.getLong("REQUEST_ID",
                    Consts.INVALID_REQUEST_ID);
        }
    }

    
    /**
     * The first two actions belong to this package; the last two are broadcasts from the Market
     * app.
     */
    private static final String CONFIRM_NOTIFICATION 
        = "com.ralnevan.android.iab.CONFIRM_NOTIFICATION";

    private static final String GET_PURCHASE_INFORMATION
        = "com.ralnevan.android.iab.GET_PURCHASE_INFORMATION";

    private static final String PURCHASE_STATE_CHANGED
        = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    private static final String RESPONSE_CODE
        = "com.android.vending.billing.RESPONSE_CODE";

}
