/*
 * Gives every test one shared way to reach the Robolectric application.
 */
package com.torrira.dashboardcast;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;

final class RuntimeEnvironmentHolder {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
