/*
 * Exercises the accounts screen against the Imgur and Google account helpers, which are reset
 * before every test. Each test seeds account state through a helper, builds the screen, acts on
 * the card found by its account-type tag, and then checks both the stored preferences and whether
 * the card's error box is visible. Sign-in results come back in two ways: the Imgur login posts an
 * EventDetails on the default EventBus, while Google sign-in returns through an activity result
 * that the shadow delivers.
 */
package com.torrira.dashboardcast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.events.EventDetails;
import com.torrira.dashboardcast.utils.accounts.GoogleAccountUtils;
import com.torrira.dashboardcast.utils.accounts.ImgurAccountUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {

    /**
     * Helpers fetched from the application in setUp; the tests seed accounts and error flags
     * through them and read preferences back.
     */
    private ImgurAccountUtils imgur;
    private GoogleAccountUtils google;

    @Before
    public void setUp() {
        imgur = ImgurAccountUtils.getInstance(RuntimeEnvironment.getApplication());
        google = GoogleAccountUtils.getInstance(RuntimeEnvironment.getApplication());
        // Both helpers are cleared, so each test starts from only the account state it seeds
        // itself.
        imgur.reset();
        google.reset();
    }

    /**
     * Finds the card whose tag is the account type inside the list container, then that card's
     * error box; it throws a NullPointerException if no card has that tag.
     */
    private static View errorBox(AccountsActivity activity, String type) {
        return activity.findViewById(R.id.accounts_list_container).findViewWithTag(type).findViewById(R.id.account_error_container);
    }

    @Test
    public void listsTheSavedImgurAccountAndDisconnectRemovesIt() {
        imgur.saveLoginInfo("42", "jo", "access", "refresh");
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.accounts_list_container);
        // Only the Imgur account was saved, so exactly one card is listed.
        assertEquals(1, list.getChildCount());
        View card = list.findViewWithTag("imgur");
        assertEquals("jo", ((TextView) card.findViewById(R.id.account_username)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.account_error_container).getVisibility());

        // Disconnect asks for confirmation first; the positive button of the latest dialog
        // confirms it, and idling runs any work posted to the main thread before the checks.
        card.findViewById(R.id.account_disconnect_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the disconnect, the user id preference is gone, the list is empty and the welcome
        // view appears in its place.
        assertNull(imgur.getImgurPreferences().getString("userId", null));
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_view).getVisibility());
    }

    @Test
    public void imgurSignInPostedWhileCoveredClearsTheError() {
        imgur.saveLoginInfo("42", "jo", "old", "old-refresh");
        imgur.setAccountError();
        ActivityController<AccountsActivity> controller = Robolectric.buildActivity(AccountsActivity.class).setup();
        AccountsActivity activity = controller.get();
        assertEquals(View.VISIBLE, errorBox(activity, "imgur").getVisibility());
        // With the error shown, the fix button must start the Imgur login screen, matched by its
        // full class name.
        activity.findViewById(R.id.account_fix_error_button).performClick();
        assertEquals("com.torrira.dashboardcast.image.albums.imgur.ImgurLoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the login screen covers this one, then posts its result
        controller.pause().stop();
        // The event is posted while the screen is paused and stopped, so this checks that the
        // saved token and the card update even when the screen is not in front.
        EventBus.getDefault().post(new EventDetails("new", "new-refresh", "jo", "42"));

        assertEquals("new", imgur.getImgurPreferences().getString("accessToken", null));
        assertFalse(imgur.hasError());
        assertEquals(View.GONE, errorBox(activity, "imgur").getVisibility());
        controller.destroy();
    }

    @Test
    public void googleSignInAgainSavesTheAccountOrAsksAgain() {
        google.saveAccountInfo("jo@mail.example", "g-1", "Jo");
        google.indicateGoogleAccountError();
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        activity.findViewById(R.id.account_fix_error_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The fix button starts Google sign-in for a result; its intent is kept so that results
        // can be fed back for it.
        Intent signIn = shadow.getNextStartedActivityForResult().intent;

        // sign-in still required: it starts again
        shadow.receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        // A cancelled result must start sign-in again, with request code 42.
        assertEquals(42, shadow.getNextStartedActivityForResult().requestCode);

        // An OK result carrying an account saves its email, clears the error flag and hides the
        // card's error box.
        shadow.receiveResult(signIn, Activity.RESULT_OK,
                GoogleSignInApi.resultIntent(new GoogleSignInAccount("g-1", "jo@mail.example", "Jo")));
        assertFalse(google.hasError());
        assertEquals("jo@mail.example", google.getAccountPreferences().getString("google-account-email", null));
        assertEquals(View.GONE, errorBox(activity, "google").getVisibility());
    }
}
