/*
 * STAND-IN for Android Market's billing service interface, API version 1
 * (com.android.vending.billing, an AIDL interface that the market app provides on a device and
 * that no Maven package serves). Written from this app's calls only. It answers as a market where
 * nothing is paid: its buy page answers "user cancelled" (RESPONSE_CODE broadcast with
 * RESULT_USER_CANCELED). Only a test's own call to Stub.setPaid(itemId) makes the next purchase of
 * that item paid: the buy page then answers RESULT_OK and broadcasts IN_APP_NOTIFY; the purchase
 * information (GET_PURCHASE_INFORMATION) comes back as a PURCHASE_STATE_CHANGED broadcast until
 * the notification is confirmed (CONFIRM_NOTIFICATIONS); Stub.isConfirmed(id) tells a test whether it was.
 * Its buy page is a broadcast that the market itself receives.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnevan.android.stub.PlatformServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface IMarketBillingService {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    /** Hands out the in-memory market; with no market app the bound binder is null. */
    class Stub {
        private static final Market MARKET = new Market();

        /**
         * The binder is ignored and the market is always returned. AIDL-generated asInterface
         * returns null for a null binder.
         */
        public static IMarketBillingService asInterface(IBinder binder) {
            return MARKET;
        }

        /** A test's call: the next purchase of this item is paid. */
        public static void setPaid(String itemId) {
            synchronized (MARKET) {
                MARKET.paid.add(itemId);
            }
        }

        /** A test's call: whether this notification id was confirmed by the app. */
        public static boolean isConfirmed(String notificationId) {
            synchronized (MARKET) {
                return MARKET.confirmed.contains(notificationId);
            }
        }
    }

    final class Market extends BroadcastReceiver implements IMarketBillingService {
        static final String BUY_PAGE = "com.android.vending.billing.stand-in.BUY_PAGE";
        final Set<String> paid = new HashSet<String>();
        final Map<String, JSONObject> orders = new HashMap<String, JSONObject>(); // notification id -> order
        final Set<String> confirmed = new HashSet<String>();
        private long requests;
        private Context context;

        @Override
        public synchronized Bundle sendBillingRequest(Bundle request) {
            if (context != ActivityThread.currentApplication()) { // the buy page runs in the app's process
                context = ActivityThread.currentApplication();
                context.registerReceiver(this, new IntentFilter(BUY_PAGE), Context.RECEIVER_NOT_EXPORTED);
            }
            String method = request.getString("BILLING_REQUEST");
            String packageName = request.getString("PACKAGE_NAME");
            long requestId = ++requests;
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putLong("REQUEST_ID", requestId);
            if ("REQUEST_PURCHASE".equals(method)) {
                Intent page = new Intent(BUY_PAGE).setPackage(context.getPackageName())
                        .putExtra("request_id", requestId).putExtra("package", packageName)
                        .putExtra("item", request.getString("ITEM_ID"))
                        .putExtra("payload", request.getString("DEVELOPER_PAYLOAD"));
                answer.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, (int) requestId, page,
                        PendingIntent.FLAG_IMMUTABLE));
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                JSONArray list = new JSONArray();
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    if (orders.containsKey(id) && !confirmed.contains(id)) {
                        list.put(orders.get(id));
                    }
                }
                String signedData;
                try {
                    signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", list).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                        .putExtra("inapp_signed_data", signedData)
                        .putExtra("inapp_signature", PlatformServer.signReceipt(signedData))); // the key the payment server checks
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    confirmed.add(id);
                }
            } else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
                answer.putInt("RESPONSE_CODE", 5); // developer error
            }
            if (!"CHECK_BILLING_SUPPORTED".equals(method) && !"REQUEST_PURCHASE".equals(method)) {
                broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                        .putExtra("request_id", requestId).putExtra("response_code", 0));
            }
            return answer;
        }

        /** The buy page: a purchase request that the user paid for, or cancelled. */
        @Override
        public synchronized void onReceive(Context c, Intent page) {
            long requestId = page.getLongExtra("request_id", -1L);
            String item = page.getStringExtra("item");
            if (!paid.remove(item)) {
                broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                        .putExtra("request_id", requestId).putExtra("response_code", 1)); // user cancelled
                return;
            }
            String notificationId = "stand-in-notification-" + requestId;
            try {
                orders.put(notificationId, new JSONObject().put("notificationId", notificationId)
                        .put("orderId", "stand-in-order-" + requestId)
                        .put("packageName", page.getStringExtra("package")).put("productId", item)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", page.getStringExtra("payload")));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                    .putExtra("request_id", requestId).putExtra("response_code", 0));
            broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                    .putExtra("notification_id", notificationId));
        }

        private void broadcast(Intent intent) {
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
        }
    }
}
