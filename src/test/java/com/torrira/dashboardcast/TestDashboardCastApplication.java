package com.torrira.dashboardcast;

import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;

/**
 * Robolectric's application for every test: each test has a new database, so the compiler that
 * lives as long as the process is made anew with it.
 */
public class TestDashboardCastApplication extends DashboardCastApplication {

    @Override
    public void onCreate() {
        WidgetSettingsCompiler.instance = null;
        super.onCreate();
    }
}
