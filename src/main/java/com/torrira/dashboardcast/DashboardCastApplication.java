package com.torrira.dashboardcast;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.logging.ErrorReporter;

import com.torrira.dashboardcast.database.DaoDatabaseHelper;
import com.torrira.dashboardcast.database.DaoSession;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;

/**
 * Opens the database once for the whole app and keeps its session, the app's context and version.
 */
public class DashboardCastApplication extends Application {

    public static String versionName;
    public static int versionCode;

    private static Context context;
    private static DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ErrorReporter.plant(new ErrorReporter.LogTree() {
            @Override
            public void log(int priority, String tag, String message, Throwable t) {
                Log.println(priority, tag != null ? tag : "Dashboard", message);
            }
        });
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReporter.error(e, "Package info not found");
        }
        daoSession = new DaoDatabaseHelper(this).getDaoSession(false);
        // the compiler keeps the cast manager it finds when it is made, so the manager comes first
        CastManager.initialize(getString(R.string.cast_app_id));
        WidgetSettingsCompiler.getInstance(this);
    }

    public static Context getContext() {
        return context;
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }
}
