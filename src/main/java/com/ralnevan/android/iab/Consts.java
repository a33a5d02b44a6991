package com.ralnevan.android.iab;

/**
 * Constants of the Android Market billing protocol (API version 1).
 */
public final class Consts {
    /** Response codes of the market, by their ordinal. */
    public enum ResponseCode {
        /**
         * Each ordinal is the market's numeric code, so reordering or inserting constants changes
         * which code maps to which.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** Unknown codes are read as RESULT_ERROR. */
        public static ResponseCode valueOf(int index) {
            // For example, valueOf(2) is RESULT_SERVICE_UNAVAILABLE, and valueOf(7) or valueOf(-1)
            // is RESULT_ERROR.
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /** The state of a purchase in the market's signed data, by its ordinal. */
    public enum PurchaseState {
        /**
         * The ordinals are the market's state codes: 0 is PURCHASED, 1 CANCELED, 2 REFUNDED.
         */
        PURCHASED,
        CANCELED,
        REFUNDED;

        /** Unknown states are read as CANCELED. */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                // So an unknown state never counts as PURCHASED.
                return CANCELED;
            }
            return values[index];
        }
    }

    /** The request id of requests that the market does not answer by broadcast. */
    public static final long INVALID_REQUEST_ID = -1;

    private Consts() {}
}
