package com.torrira.dashboardcast;

import com.torrira.dashboardcast.activity.MainActivity;

/**
 * The launcher; alarms and the cast notification reopen the home screen under this name.
 */
public class DashboardCastActivity extends MainActivity {
}
