/*
 * Drives the about, privacy policy and contact screens under Robolectric and checks what each of
 * them starts. Each test builds its activity with setup(), clicks a view or a menu item, and then
 * reads the next started intent from the activity's shadow. sentMail unwraps the chooser that the
 * contact screen starts, so tests can inspect the mail intent inside it. The widget-data test
 * pumps the main looper in a bounded loop, because the mail is only started after work that may
 * finish on another thread.
 */
package com.torrira.dashboardcast.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrira.dashboardcast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutContactTest {

    @Test
    public void aboutShowsTheVersionAndOpensALibraryPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text must match this literal exactly, so any change to the version shown
        // fails here.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        LinearLayout libraries = (LinearLayout) about.findViewById(R.id.about_libraries_list);
        // Five library rows are expected; adding or removing an entry changes this count and may
        // move the colour picker row checked at index 2.
        assertEquals(5, libraries.getChildCount());
        // the colour picker entry names no licence, so its line is hidden
        assertEquals(View.GONE, libraries.getChildAt(2).findViewById(R.id.library_licence).getVisibility());
        // Clicking the first row must start a view intent for that library's page, and the shadow
        // records it instead of opening anything.
        libraries.getChildAt(0).performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://github.com/listdev/drag-sort-listview", page.getDataString());
    }

    @Test
    public void privacyPolicyButtonOpensThePolicyText() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The button only records an intent for the policy screen; the test then builds that
        // screen itself from the captured intent.
        about.findViewById(R.id.privacy_policy_button).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        String text = ((TextView) policy.findViewById(R.id.privacy_policy_text)).getText().toString();
        assertTrue(text.startsWith("Privacy policy"));
    }

    @Test
    public void contactRefusesAnEmptyMessageAndMailsTheText() {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // Sending while the text field is empty must start nothing, so the next started activity
        // is null.
        shadowOf(contact).clickMenuItem(R.id.send);
        assertNull(shadowOf(contact).getNextStartedActivity());

        ((EditText) contact.findViewById(R.id.contact_feedback_text)).setText("The clock is late");
        shadowOf(contact).clickMenuItem(R.id.send);
        Intent mail = sentMail(contact);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart strips the URI scheme, leaving only the recipient address to
        // compare.
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("The clock is late", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The screen finishes itself once it has handed the mail off.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactAddsTheWidgetDataWhenChosen() throws Exception {
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ((EditText) contact.findViewById(R.id.contact_feedback_text)).setText("Weather is empty");
        ((CheckBox) contact.findViewById(R.id.contact_send_logs_data)).setChecked(true);
        shadowOf(contact).clickMenuItem(R.id.send);
        // the widget data comes back once the accounts are compiled, which may take a worker thread
        for (int i = 0; i < 200 && shadowOf(contact).peekNextStartedActivity() == null; i++) {
            // Up to 200 rounds of 10 ms each, about 2 seconds in all. peek is used so the started
            // intent stays in place for sentMail to take.
            Thread.sleep(10);
            // Work posted back to the main thread only runs when the looper is idled, so sleeping
            // alone would never let the mail start.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The user's message comes first, ending in a newline, and then a section holding the
        // widgets as JSON.
        String text = sentMail(contact).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Weather is empty\n"));
        assertTrue(text.contains("WIDGETS DATA"));
        assertTrue(text.contains("\"type\":\"widgets\""));
    }

    /**
     * Takes the next started intent, requires it to be a chooser and returns the intent wrapped in
     * its EXTRA_INTENT. Because it consumes that recorded start, it can be called only once per
     * send.
     */
    private static Intent sentMail(ContactActivity contact) {
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
