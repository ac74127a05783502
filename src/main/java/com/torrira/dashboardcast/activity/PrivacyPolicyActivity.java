package com.torrira.dashboardcast.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import com.torrira.dashboardcast.R;

import app.logging.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the privacy policy text kept in res/raw.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setupActivityWithResId(savedInstanceState, R.layout.privacy_policy_activity, R.string.privacy_policy_title);

        TextView policyText = (TextView) findViewById(R.id.privacy_policy_text);
        policyText.setText(readPolicy());
    }

    private String readPolicy() {
        InputStream in = getResources().openRawResource(R.raw.privacy_policy);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                text.write(buffer, 0, read);
            }
            in.close();
            return text.toString("UTF-8");
        } catch (IOException e) {
            ErrorReporter.error(e, null);
            return "";
        }
    }
}
