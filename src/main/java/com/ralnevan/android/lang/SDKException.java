package com.ralnevan.android.lang;

/**
 * Checked exception thrown when a part of the Ralnevan SDK is used before it is initialized.
 */
public class SDKException extends Exception {

    /**
     * A fixed id keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }
}
