/*
 * Checked exception with no state of its own, only an optional message.
 */
package com.torrira.dashboardcast.billing;

public final class DashboardException extends Exception {
    public DashboardException() {
    }
    
    public DashboardException(final String message) {
        super(message);
    }
}
