/*
 * Issues random nonces for purchase-information requests and turns signed purchase JSON into
 * PurchaseInfo objects. nextNonce pops a value from a static pool, refilling it in batches of ten,
 * and records the value in knownNonces. parsePurchaseData accepts a payload only when its nonce is
 * in that set, unless no signature is given. It drops the nonce once every order parses. The pool
 * and the known set are static, so all requests share them, and a nonce must come from nextNonce
 * before a signed reply carrying it can be parsed.
 */
package com.ralnevan.android.iab;

import android.text.TextUtils;

import com.ralnevan.android.utils.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseParser {
    
    private static final String TAG = "Security";

    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Holds nonces handed out by nextNonce and not yet consumed by a successful parse or by
     * removeNonce.
     */
    protected static HashSet<Long> knownNonces = new HashSet<Long>();

    public static void removeNonce(final long nonce) {
        knownNonces.remove(nonce);
    }
    
    /**
     * Passing a null signature skips the known-nonce rejection, yet a matching known nonce is
     * still removed on success.
     */
    public static ArrayList<PurchaseInfo> decodePurchaseData(final String signedData)
    {
        Logger.debug(TAG, "decoding purchase data:" + signedData);
        return parsePurchaseData(signedData, null /* no signature */);
    }

    public static ArrayList<PurchaseInfo> parsePurchaseData(final String signedData, final String signature) {
        // Null or empty input returns null, which callers must tell apart from an empty list of
        // purchases.
        if (signedData == null || signedData.length() == 0) {
            Logger.warn(TAG, "data is null or empty");
            return null;
        }
        
        Logger.debug(TAG, "signedData: " + signedData);
        
        long nonce;
        JSONArray orders;
        int numTransactions;
        try {
            JSONObject jObject = new JSONObject(signedData);

            // A missing nonce reads as 0, which then fails the known-nonce check unless 0 was
            // somehow issued.
            nonce = jObject.optLong("nonce");
            Logger.debug(TAG, "nonce: " + nonce);

            // optJSONArray() returns null if an object of the desired type
            // couldn't be coerced.
            orders = jObject.optJSONArray("orders");
            // A missing or non-array "orders" gives zero transactions, so a known nonce yields an
            // empty list rather than null.
            numTransactions = orders != null ? orders.length() : 0;
            Logger.debug(TAG, "numTransactions: " + numTransactions);
        } catch (JSONException e) {
            Logger.warn(TAG, "Signed data decode error", e);
            return null;
        }
        // With a signature present, an unknown nonce rejects the whole payload before any order is
        // read.
        if (!PurchaseParser.knownNonces.contains(nonce)) {
            if (signature == null) {
                Logger.debug(TAG, "Nonce not found but for decoding use, ignoring previous warning.");
            } else {
                Logger.warn(TAG, "Nonce not found: " + nonce);
                return null;
            }
        }
        ArrayList<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
        try {
            for (int i = 0; i < numTransactions; i++) {
                Logger.debug(TAG, "Transaction:# " + i);
                // Any order lacking purchaseState, productId, packageName or purchaseTime throws,
                // and the whole parse returns null.
                JSONObject jElement = orders.getJSONObject(i);

                int response = jElement.getInt("purchaseState");
                
                Logger.debug(TAG, "  response: " + response);
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                String packageName = jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                // orderId and developerPayload become null when absent; notificationId is checked
                // with has so it is null rather than coerced.
                String orderId = jElement.optString("orderId", null);
                String notificationId = null;
                if (jElement.has("notificationId")) {
                    notificationId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);

                Logger.debug(TAG, "  productId: " + productId);
                Logger.debug(TAG, "  packageName: " + packageName);
                Logger.debug(TAG, "  purchaseTime: " + purchaseTime);
                Logger.debug(TAG, "  orderId: " + orderId);
                Logger.debug(TAG, "  notifyId: " + notificationId);
                
                purchases.add(new PurchaseInfo(purchaseState, notificationId, productId, orderId, purchaseTime, developerPayload));
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "JSON exception: ", e);
            return null;
        }
        // The nonce is consumed only after every order parsed, so a failed parse leaves it in the
        // known set.
        removeNonce(nonce);
        return purchases;
    }
    
    public static final class PurchaseInfo {
        public Consts.PurchaseState purchaseState;

        public String notificationId;

        public String productId;
        
        public String orderId;
        
        public long purchaseTime;
        
        public String developerPayload;
        public String payloadKey;
        public String unitPrice;
        
        public PurchaseInfo(final Consts.PurchaseState purchaseState, final String notificationId,
                final String productId, final String orderId,
                final long purchaseTime, final String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
            // payloadKey and unitPrice come from the payload JSON, becoming empty strings when
            // their keys are missing; a null or unparsable payload leaves both null.
            if (developerPayload != null) {
                try {
                    JSONObject devPayloadJson = new JSONObject(developerPayload);
                    payloadKey = devPayloadJson.optString("key", "");
                    unitPrice = devPayloadJson.optString("unitPrice", "");
                } catch(JSONException ex) {
                    Logger.warn(TAG, "cannot parse developerPayload:"+developerPayload, ex);
                }
            }
        }
    }
    
    /**
     * A last-in, first-out pool, so the most recently generated nonce is handed out first.
     */
    private static Stack<Long> noncePool = new Stack<Long>();
    
    private static Random random = new Random(new Date().getTime());
    
    private static void generateNonces() {
        // Generate more nonces
        for (int i = 0; i < 10; i++) {
        	long time = new Date().getTime();
        	// Current milliseconds times 1000 plus 0 to 999; at time 1,000 ms this gives a value
        	// between 1,000,000 and 1,000,999.
        	long nonce = time * 1000 + random.nextInt(1000);
            Logger.debug(TAG, "Generated nonce: " + nonce);
            PurchaseParser.noncePool.push(nonce);
        }
    }
    
    public static long nextNonce() {
        // An empty pool, as on the first call, is filled with ten nonces before popping.
        if (noncePool.size() <= 0) {
            Logger.debug(TAG, "Nonce pool has no available nonces");
            PurchaseParser.generateNonces();
        }
        Long nextNonce = noncePool.pop();
        knownNonces.add(nextNonce);
        
        Logger.debug(TAG, "Nonce pool has " + noncePool.size() + " nonces");
        // Generate nonces once down below a threshold
        if (noncePool.size() < 5) {
            PurchaseParser.generateNonces();
        }
        return nextNonce;
    }
}
