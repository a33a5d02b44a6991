package com.ralnevan.android.ad;

/**
 * Receives the events of a {@link RalnevanAd}.
 */
public interface RalnevanAdListener {
    /** The ad page is loaded and has an ad to show. */
    void onReceiveAd(RalnevanAd ad);

    /** The ad page could not be loaded, or has no ad to show. */
    void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode);

    /** The ad is shown on the screen. */
    void onPresentScreen(RalnevanAd ad);

    /** The ad is closed. */
    void onDismissScreen(RalnevanAd ad);

    /** The user follows the ad out of the app. */
    void onLeaveApplication(RalnevanAd ad);
}
