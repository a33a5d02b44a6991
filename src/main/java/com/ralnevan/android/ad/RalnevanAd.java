package com.ralnevan.android.ad;

/**
 * An ad view for the game: the pop-up dialog, the offerwall or the icon list. Each loads its ad
 * page for a frame and reports the result to its {@link RalnevanAdListener}.
 */
public interface RalnevanAd {
    /**
     * The ad frame that the page is loaded for. The ordinal is sent to the server as frame_id, so
     * the order of the constants must not change. INVALID (0) is no frame.
     */
    enum FrameId {
        /**
         * Ordinal 0. Ordinals are sent as frame_id, so add new frames only at the end.
         */
        INVALID,
        FRAME_1,
        FRAME_2,
        FRAME_3
    }

    /**
     * Why an ad could not be received.
     */
    enum ErrorCode {
        /** The SDK is not ready, or the page sent a command that ads do not support. */
        INTERNAL_ERROR,
        /** The page failed to load, or did not report in time. */
        NETWORK_ERROR,
        /** The server has no ad to show. */
        NO_FILL
    }

    boolean isReady();

    /**
     * The result arrives through the listener given to setAdListener.
     */
    void loadAd();

    void setAdListener(RalnevanAdListener listener);

    void stopLoading();
}
