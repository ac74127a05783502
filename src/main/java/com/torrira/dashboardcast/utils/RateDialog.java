package com.torrira.dashboardcast.utils;

/**
 * Declares no members; the RateDialog$N listener classes stand on their own.
 */
public final class RateDialog {

}
