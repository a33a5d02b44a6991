/*
 * STAND-IN for Google Play's in-app billing v3 service interface (com.android.vending.billing,
 * an AIDL interface that Google Play provides on a device and that no Maven package serves).
 * Written from this app's calls only. It answers as a store where nothing is paid: the buy page
 * answers "cancelled" (RESULT_CANCELED, RESPONSE_CODE 1). Only a test's own call to
 * Stub.setPaid(sku) makes the next purchase of that sku paid; a paid purchase stays owned until
 * it is consumed. Stub.setBillingSupported(false), also a test's call, makes the store report
 * billing v3 as unsupported. BUY_INTENT opens the buy page (an activity intent of Google Play);
 * Stub.buyPageResult(thatIntent) is the page's answer, which the system (under Robolectric, the
 * test) hands back to the activity that opened it. Receipts are signed with the key that the
 * stand-in payment server (com.ralnevan.android.stub.PlatformServer) checks.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnevan.android.stub.PlatformServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** Hands out the in-memory store; with no Google Play the bound binder is null. */
    class Stub {
        private static final Store STORE = new Store();

        /**
         * The binder is ignored and the store is always returned. AIDL-generated asInterface
         * returns null for a null binder.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return STORE;
        }

        /** A test's call: the next purchase of this sku is paid. */
        public static void setPaid(String sku) {
            synchronized (STORE) {
                STORE.paid.add(sku);
            }
        }

        /** A test's call: whether the store supports billing v3. */
        public static void setBillingSupported(boolean supported) {
            STORE.supported = supported;
        }

        /**
         * The answer of the buy page that BUY_INTENT opened (the intent that it started): the
         * result code and the data that Google Play hands back to the buying activity.
         */
        public static Instrumentation.ActivityResult buyPageResult(Intent buyPage) {
            return STORE.buy(buyPage);
        }
    }

    final class Store implements IInAppBillingService {
        static final String BUY_PAGE = "com.android.vending.billing.PURCHASE";
        final Set<String> paid = new HashSet<String>();
        final Map<String, String> owned = new LinkedHashMap<String, String>(); // token -> purchase data
        volatile boolean supported = true;
        private int orders;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported && apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle answer = new Bundle();
            if (isBillingSupported(apiVersion, packageName, type) != 0) {
                answer.putInt("RESPONSE_CODE", 3);
                return answer;
            }
            for (String data : owned.values()) {
                if (data.contains("\"productId\":" + JSONObject.quote(sku))) {
                    answer.putInt("RESPONSE_CODE", 7); // item already owned
                    return answer;
                }
            }
            Context context = ActivityThread.currentApplication();
            Intent page = new Intent(BUY_PAGE).setPackage("com.android.vending")
                    .putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++orders, page,
                    PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        synchronized Instrumentation.ActivityResult buy(Intent page) {
            String sku = page.getStringExtra("sku");
            Intent data = new Intent();
            if (!paid.remove(sku)) {
                data.putExtra("RESPONSE_CODE", 1); // user cancelled
                return new Instrumentation.ActivityResult(android.app.Activity.RESULT_CANCELED, data);
            }
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("orderId", "GPA.stand-in." + (++orders));
                purchase.put("packageName", page.getStringExtra("packageName"));
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", page.getStringExtra("developerPayload"));
                purchase.put("purchaseToken", token);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.put(token, purchase.toString());
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            data.putExtra("INAPP_DATA_SIGNATURE", signature(purchase.toString()));
            return new Instrumentation.ActivityResult(android.app.Activity.RESULT_OK, data);
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            // type, packageName and continuationToken are ignored, and no INAPP_CONTINUATION_TOKEN
            // is set, so every owned purchase comes back at once. Google Play filters by type and
            // may page the list.
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> datas = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String data : owned.values()) {
                try {
                    items.add(new JSONObject(data).getString("productId"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                datas.add(data);
                signatures.add(signature(data));
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
        }

        /** Signed with the key that the stand-in payment server checks. */
        static String signature(String data) {
            return PlatformServer.signReceipt(data);
        }
    }
}
