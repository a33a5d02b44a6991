/*
 * Builds standard Android alert dialogs for whichever activity is on top and shows them on that
 * activity's UI thread. Each public method looks up the top activity on the calling thread. It
 * then posts a runnable that builds and shows the dialog. If there is no activity, the request is
 * only logged: no dialog appears and no callback or listener is ever called. showAlert has a
 * single button and reports only confirmation. showConfirmDialog sends both its cancel button and
 * any other cancel of the dialog to listener.onCancel.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.AlertDialogManager;
import com.ralnevan.android.utils.Logger;

/**
 * Builds and shows the SDK's dialogs for the JP controller, on the UI thread of the activity in
 * front.
 */
public class JpHandler {

    /**
     * Read once per request, on the caller's thread, so the dialog is built for the activity that
     * was on top when the request was made, not when the runnable runs.
     */
    private static Activity getActivity() {
        return ActivityStateManager.getInstance().getTopActivity();
    }

    private static void runOnUiThread(Activity activity, Runnable task) {
        // A null activity ends the request here, and the task is dropped without running.
        if (activity == null) {
            Logger.error("JpHandler", "No activity to show the dialog on.");
            return;
        }
        activity.runOnUiThread(task);
    }

    public void showAlert(final String title, final String message, final String button,
            final AlertDialogManager.DialogButtonCallback callback) {
        final Activity activity = getActivity();
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so the back key cannot close it and the button is the only way
                // out; onConfirm is the single outcome.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null callback is allowed; the button still closes the dialog.
                                if (callback != null) {
                                    callback.onConfirm();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    public void showConfirmDialog(final String title, final String message, final String confirmButton,
            final String cancelButton, final AlertDialogManager.DialogListener listener) {
        final Activity activity = getActivity();
        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button dismisses the dialog without cancelling it,
                                // so for one showing only one of onConfirm and onCancel is called.
                                if (listener != null) {
                                    listener.onConfirm();
                                }
                            }
                        })
                        .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling instead of leaving the click empty routes this button
                                // through the cancel listener below, the same path as the back
                                // key.
                                dialog.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Listener may be null, in which case a cancel only closes the
                                // dialog.
                                if (listener != null) {
                                    listener.onCancel();
                                }
                            }
                        })
                        .show();
            }
        });
    }
}
