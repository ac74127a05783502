package com.torrira.dashboardcast.billing;

/**
 * Checked exception that holds the BillingResult code and message that caused it.
 */
public final class ErrorCodeException extends Exception {
    BillingResult error;
    
    private ErrorCodeException(final BillingResult billingResult) {
        this(billingResult, null);
    }

    public ErrorCodeException(final int n, final String s) {
        this(new BillingResult(n, s));
    }
    
    private ErrorCodeException(final BillingResult error, final Exception ex) {
        // The exception message is the BillingResult's message. The optional cause is kept for
        // chaining.
        super(error.message, ex);
        this.error = error;
    }
    
    public ErrorCodeException(final int n, final String s, final Exception ex) {
        this(new BillingResult(n, s), ex);
    }
}
