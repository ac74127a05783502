/*
 * Feedback form that turns the user's text into an email draft sent through a chooser. Pressing
 * send with an empty message shows a snackbar. Without the logs box checked the email is built at
 * once; with it checked the widget compiler is started and the email waits for dataReceiver to get
 * the widget data broadcast. sendFeedbackEmail then appends a diagnostic block (app version, time,
 * locale, device and widget data), launches the chooser and closes the screen.
 */
package com.torrira.dashboardcast.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrira.dashboardcast.R;

import app.logging.ErrorReporter;
import com.torrira.dashboardcast.utils.WidgetSettingsCompiler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ContactActivity extends BaseActivity {

    EditText feedbackText;
    CheckBox sendLogsCheckBox;
    Intent mailIntent;
    /**
     * Receives the widget data under the extra-widget-data key and passes it on. It is registered
     * only between onResume and onPause, so a broadcast sent while the screen is paused is not
     * received.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String data = intent.getExtras().getString("extra-widget-data");
            sendFeedbackEmail(data);
        }
    };

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setupActivityWithResId(savedInstanceState, R.layout.contact_activity, R.string.contact_action_bar_title);
        feedbackText = (EditText) findViewById(R.id.contact_feedback_text);
        sendLogsCheckBox = (CheckBox) findViewById(R.id.contact_send_logs_data);
    }

    private void sendFeedbackEmail(String data) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        mailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "feedback@mail.example", null));
        mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                this.getResources().getString(R.string.contact_email_subject));
        // Appending an empty string turns the Editable into a plain String.
        String message = feedbackText.getText() + "";

        // A null data argument means no logs were requested, so the message is just the user's
        // text.
        if (data != null) {
            message += "\n\n\n---------------------- BEGGINING OF LOG --------------------- \n\n";

            // VersionName / VersionCode
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0);
                message += "Version name : " + pInfo.versionName + "\n";
                message += "Version code : " + pInfo.versionCode + "\n";
            } catch (PackageManager.NameNotFoundException exc) {
                ErrorReporter.error(exc, null);
            }

            // Log time
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d, HH:mm", Locale.US);
            message += "Time : " + dateFormat.format(new Date()) + "\n";

            // Locale
            Configuration config = this.getResources().getConfiguration();
            message += "Locale : " + config.locale + "\n";

            // Device + API
            message += "Device : " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
            message += "API : " + Build.VERSION.SDK_INT + "\n";

            message += "\n---------------------- WIDGETS DATA --------------------- \n\n";
            message += data;
            message += "\n\n---------------------- END OF LOG ---------------------";
        }

        mailIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(mailIntent, "Send Mail"));
        // The screen closes right after the chooser starts, so the form is gone when the user
        // returns.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.send, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(dataReceiver,
                new IntentFilter("extra-widget-data-sent"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(dataReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.send:
                // The blank check compares the raw text only, so a message made of spaces passes.
                if (String.valueOf(feedbackText.getText()).equals("")) {
                    Snackbar.make(sendLogsCheckBox, R.string.contact_error_enter_message, Snackbar.LENGTH_SHORT).show();
                } else {
                    if (sendLogsCheckBox.isChecked()) {
                        // Reuses the existing static compiler instance when there is one,
                        // otherwise obtains it through getInstance.
                        WidgetSettingsCompiler compiler = WidgetSettingsCompiler.instance == null
                                ? WidgetSettingsCompiler.getInstance(ContactActivity.this)
                                : WidgetSettingsCompiler.instance;
                        // No email is sent on this path; sending happens later, when dataReceiver
                        // gets the widget data.
                        compiler.compileWidgets(false);
                    } else {
                        sendFeedbackEmail(null);
                    }
                }
                break;
            default:
                // Items other than send are reported as not handled.
                returnValue = false;
                break;
        }
        return returnValue;
    }
}
