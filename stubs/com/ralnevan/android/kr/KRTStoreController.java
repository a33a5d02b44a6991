/*
 * STAND-IN for the SK T store carrier billing SDK, which is not on Maven Central. It answers as a
 * store with nothing paid: every purchase ends in onError, unless a test's own call to setPaid has
 * set that T store purchase (its t_id) as paid, in which case onSuccess gets the status set.
 */
package com.ralnevan.android.kr;

import com.ralnevan.android.Error;

import java.util.HashMap;
import java.util.Map;

public final class KRTStoreController {

    public interface OnPurchaseComplete {
        void onSuccess(int gold);

        void onError(Error error);
    }

    private static KRTStoreController instance;

    private final Map<String, Integer> paid = new HashMap<String, Integer>();

    public static synchronized KRTStoreController getInstance() {
        if (instance == null) {
            instance = new KRTStoreController();
        }
        return instance;
    }

    /** For tests only: the purchase with this t_id is paid, and completes with this status. */
    public synchronized void setPaid(String tId, int status) {
        paid.put(tId, status);
    }

    public synchronized void purchaseItem(String appId, String productId, String tId, String price, String bpIp,
            int bpPort, OnPurchaseComplete callback) {
        Integer status = paid.remove(tId);
        if (status != null) {
            callback.onSuccess(status);
            return;
        }
        Error error = new Error();
        error.setCode(1);
        error.setDescription("T store purchase not paid: app_id=" + appId + " product_id=" + productId + " t_id="
                + tId);
        callback.onError(error);
    }
}
