/*
 * Simulates launches by calling AppRater.checkAppRater on an about screen, then checks when the
 * rating dialog appears and what its buttons do. No dialog may show before LAUNCHES_UNTIL_PROMPT
 * calls. After "later" the dialog returns on the next launch, and after "never" it does not
 * return. The rate button opens the store page, and it still closes the dialog when startActivity
 * fails.
 */
package com.torrira.dashboardcast.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    /**
     * JUnit makes a new test instance for each case, so each case gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

    private void launches(int count) {
        for (int i = 0; i < count; i++) {
            AppRater.checkAppRater(activity);
        }
    }

    @Test
    public void asksAfterEnoughLaunchesUntilNever() {
        // One launch short of the threshold, so no dialog has been created yet.
        launches(AppRater.LAUNCHES_UNTIL_PROMPT - 1);
        assertNull(ShadowDialog.getLatestDialog());

        launches(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.rate_dialog_later_button).performClick();
        assertFalse(dialog.isShowing());

        // After "later", the very next launch asks again.
        launches(1);
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.rate_dialog_never_button).performClick();
        assertFalse(again.isShowing());
        launches(3);
        // The same dialog object shows that none of the three launches created a new one.
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateOpensTheStorePage() {
        launches(AppRater.LAUNCHES_UNTIL_PROMPT);
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_dialog_rate_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a VIEW of the market page for the app's package.
        assertEquals("market://details?id=com.torrira.dashboardcast", store.getDataString());
    }

    @Test
    public void rateWithoutAStoreAppStillClosesTheDialog() {
        // With checkActivities on, starting an activity that nothing resolves throws, as it would
        // on a device without a store app.
        shadowOf(activity.getApplication()).checkActivities(true);
        launches(AppRater.LAUNCHES_UNTIL_PROMPT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rate_dialog_rate_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
