/*
 * Checked exception that wraps a BillingResult built from a code and a message. That message also
 * becomes the exception message, and an optional cause is kept.
 */
package com.torrira.dashboardcast.billing;

public final class ErrorCodeException extends Exception {
    BillingResult error;
    
    private ErrorCodeException(final BillingResult billingResult) {
        this(billingResult, null);
    }

    public ErrorCodeException(final int code, final String message) {
        this(new BillingResult(code, message));
    }
    
    private ErrorCodeException(final BillingResult error, final Exception cause) {
        super(error.message, cause);
        this.error = error;
    }
    
    public ErrorCodeException(final int code, final String message, final Exception cause) {
        this(new BillingResult(code, message), cause);
    }
}
