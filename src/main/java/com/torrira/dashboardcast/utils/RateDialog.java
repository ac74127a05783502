package com.torrira.dashboardcast.utils;

/**
 * Declares no members; the rate dialog's button listeners (RateNowListener, RateLaterListener,
 * RateNeverListener) stand on their own.
 */
public final class RateDialog {

}
