package com.torrira.dashboardcast.billing;

/**
 * Response code of a billing call with its message.
 */
public final class BillingResult {
    final int code;
    final String message;

    public BillingResult(final int code, final String message) {
        this.code = code;
        this.message = message;
    }
}
