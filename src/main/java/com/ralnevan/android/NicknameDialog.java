package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import java.util.HashMap;

/**
 * The nickname registration dialog and the SDK web dialog's events. The region's controller is
 * set when the SDK is initialized.
 */
public abstract class NicknameDialog {

    /**
     * One controller per process. setController replaces it, and null makes getInstance throw
     * again.
     */
    private static NicknameDialog controller;

    /**
     * Receives the events of the page shown in the web dialog.
     */
    public interface Listener {
        void onCommand(String command, HashMap<String, String> query);

        void onError();

        void onPageFinished(String url);
    }

    public static void setController(NicknameDialog nicknameDialog) {
        controller = nicknameDialog;
    }

    public static NicknameDialog getInstance() throws SDKException {
        // Read once into a local, so the null check and the return see the same value even if
        // setController runs in between.
        NicknameDialog instance = controller;
        if (instance == null) {
            throw new SDKException("NicknameDialog is not initialized.");
        }
        return instance;
    }

    public abstract void showNicknameRegistration(String hint, Ralnevan.OnNicknameRegistrationComplete callback);

    public abstract void handleOnNgCommand(String command, HashMap<String, String> query);

    public abstract void handleOnPageFinished(String url);

    public abstract void handleOnError(Error error);

    public abstract void handleOnDismiss();

    public abstract void handleIabPurchase(String url);

    public abstract void handleTstorePurchase(String url);

    public abstract void handleOllehPurchase(String url);

    public abstract void cancelLoading();
}
