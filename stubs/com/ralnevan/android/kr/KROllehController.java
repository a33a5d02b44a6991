/*
 * STAND-IN for the KT Olleh carrier billing SDK, which is not on Maven Central. It answers as a
 * store with nothing paid: every purchase ends in onError, unless a test's own call to setPaid has
 * set that Olleh purchase (its di_id) as paid, in which case onSuccess gets the status set.
 */
package com.ralnevan.android.kr;

import com.ralnevan.android.Error;

import java.util.HashMap;
import java.util.Map;

public final class KROllehController {

    public interface OnPurchaseComplete {
        void onSuccess(int gold);

        void onError(Error error);
    }

    private static KROllehController instance;

    private final Map<String, Integer> paid = new HashMap<String, Integer>();

    public static synchronized KROllehController getInstance() {
        if (instance == null) {
            instance = new KROllehController();
        }
        return instance;
    }

    /** For tests only: the purchase with this di_id is paid, and completes with this status. */
    public synchronized void setPaid(String diId, int status) {
        paid.put(diId, status);
    }

    public synchronized void purchaseItem(String userId, String appId, String ollehAppId, String diId,
            OnPurchaseComplete callback) {
        Integer status = paid.remove(diId);
        if (status != null) {
            callback.onSuccess(status);
            return;
        }
        Error error = new Error();
        error.setCode(1);
        error.setDescription("Olleh purchase not paid: app_id=" + ollehAppId + " di_id=" + diId);
        callback.onError(error);
    }
}
