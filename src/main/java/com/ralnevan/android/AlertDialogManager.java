package com.ralnevan.android;

import com.ralnevan.android.jp.JpHandler;
import com.ralnevan.android.lang.SDKException;

/**
 * Shows the SDK's alert and confirm dialogs through the region's handler, on the UI thread of the
 * current activity, whatever thread calls.
 */
public final class AlertDialogManager {

    /**
     * Created eagerly; only the handler decides whether getInstance succeeds.
     */
    private static final AlertDialogManager instance = new AlertDialogManager();

    /**
     * getInstance throws while this is null; the show methods call it without a check, so reach
     * them only through getInstance.
     */
    private static JpHandler handler;

    /**
     * The button of a one-button alert.
     */
    public interface DialogButtonCallback {
        void onConfirm();
    }

    /**
     * The two buttons of a confirm dialog.
     */
    public interface DialogListener {
        void onConfirm();

        void onCancel();
    }

    private AlertDialogManager() {
    }

    /**
     * Passing null makes later getInstance calls throw again.
     */
    public static void setHandler(JpHandler dialogHandler) {
        handler = dialogHandler;
    }

    public static AlertDialogManager getInstance() throws SDKException {
        if (handler == null) {
            throw new SDKException("AlertDialogManager is not initialized.");
        }
        return instance;
    }

    /**
     * Shows an alert with one button; the callback, when not null, runs when it is pressed.
     */
    public void showAlert(String title, String message, String button, DialogButtonCallback callback) {
        handler.showAlert(title, message, button, callback);
    }

    /**
     * Shows a dialog with a confirm and a cancel button; the listener, when not null, hears which
     * was chosen (going back counts as cancel).
     */
    public void showConfirmDialog(String title, String message, String confirmButton, String cancelButton,
            DialogListener listener) {
        handler.showConfirmDialog(title, message, confirmButton, cancelButton, listener);
    }
}
