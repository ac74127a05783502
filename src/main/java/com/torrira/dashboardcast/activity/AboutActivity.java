/*
 * Builds a static About screen: it shows the installed app version, fills two card lists
 * (collaborators and third-party libraries) from hard-coded maps with string keys, and wires
 * buttons to the contact screen and the privacy policy. Both lists follow the same path. Entries
 * are put into maps, and one card is inflated per map. Its text views are filled from fixed keys,
 * and a click opens the entry's web address with a view intent when one is present. All of this
 * happens once in onCreate; the lists kept in fields are not read again afterwards.
 */
package com.torrira.dashboardcast.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrira.dashboardcast.R;

import app.logging.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity {

    /**
     * Each map uses the keys name, role and website, which are exactly the keys the collaborator
     * loop reads, so a new entry must use the same spelling.
     */
    ArrayList<Map<String, String>> collaborators;
    LinearLayout collaboratorsList;
    LinearLayout librariesList;
    /**
     * Each map uses the keys name, author, license and url; license and url are optional, and a
     * missing key hides the licence line or leaves the card unclickable.
     */
    ArrayList<Map<String, String>> libraries;

    /**
     * Setup is delegated to setupActivityWithResId, which takes the place of the direct super call the lint
     * check expects.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setupActivityWithResId(savedInstanceState, R.layout.about_activity, R.string.about_action_bar_title);

        TextView appVersion = (TextView) findViewById(R.id.app_version);

        PackageInfo pInfo = null;

        try {
            // Looks up this app's own package; flag 0 asks for no extra details, and only
            // versionName is used.
            pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReporter.error(e, null);
        }

        // If the lookup failed, pInfo stays null and the version line is removed from the layout
        // instead of showing empty text.
        if (pInfo != null)
            appVersion.setText(pInfo.versionName);
        else
            appVersion.setVisibility(View.GONE);

        Button emailButton = (Button) findViewById(R.id.about_email_button);

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Opens the in-app contact form; ContactActivity builds the email itself.
                Intent intent = new Intent(AboutActivity.this, ContactActivity.class);
                startActivity(intent);
            }
        });

        collaboratorsList = (LinearLayout) findViewById(R.id.about_collaborators_list);
        collaborators = new ArrayList<>();
        Map<String, String> translator = new HashMap<>();
        translator.put("name", "Alex Sample");
        translator.put("role", "Translation - German");
        translator.put("website", "http://alex-sample.example/");
        collaborators.add(translator);
        Map<String, String> developer = new HashMap<>();
        developer.put("name", "Sam Placeholder");
        developer.put("role", "Development awesomeness");
        developer.put("website", "http://www.sam-placeholder.example/");
        collaborators.add(developer);
        Map<String, String> podcaster = new HashMap<>();
        podcaster.put("name", "Chris Example");
        podcaster.put("role", "Podcasts");
        podcaster.put("website", "http://chris-example.example/");
        collaborators.add(podcaster);

        for (final Map<String, String> collaborator : collaborators) {
            final CardView collaboratorLayout;
            // Inflating with the list as parent but attachToRoot false gives the card the list's
            // layout params without adding it; addView at the end of the loop adds it, so cards
            // appear in list order.
            collaboratorLayout = (CardView) getLayoutInflater().inflate(R.layout.about_collaborator_layout,
                    collaboratorsList, false);
            TextView title = (TextView) collaboratorLayout.findViewById(R.id.collaborator_name);
            TextView role = (TextView) collaboratorLayout.findViewById(R.id.collaborator_role);
            title.setText(collaborator.get("name"));
            role.setText(collaborator.get("role"));

            // Copied to a final local so the click listener can capture it; when the key is absent
            // no listener is set and tapping the card does nothing.
            final String website = collaborator.get("website");
            if (website != null)
                collaboratorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Uri.parse does not check the address; ACTION_VIEW lets the system pick
                        // an app that can display it.
                        intent.setData(Uri.parse(website));
                        AboutActivity.this.startActivity(intent);
                    }
                });
            collaboratorsList.addView(collaboratorLayout);
        }

        librariesList = (LinearLayout) findViewById(R.id.about_libraries_list);
        libraries = new ArrayList<>();
        Map<String, String> dslv = new HashMap<>();
        dslv.put("name", "DSLV");
        dslv.put("author", "listdev");
        dslv.put("license", "Apache License, Version 2.0");
        dslv.put("url", "https://github.com/listdev/drag-sort-listview");
        libraries.add(dslv);
        Map<String, String> colorpicker = new HashMap<>();
        colorpicker.put("name", "Color Picker collection");
        colorpicker.put("author", "colordev");
        colorpicker.put("license", "Apache License, Version 2.0");
        colorpicker.put("url", "https://github.com/colordev/colorpickercollection");
        libraries.add(colorpicker);

        // This entry has no license key, so library.get returns null in the loop below and its
        // licence line is hidden.
        Map<String, String> ambilwarna = new HashMap<>();
        ambilwarna.put("name", "Android Color Picker");
        ambilwarna.put("author", "pickerdev");
        ambilwarna.put("url", "https://github.com/pickerdev/ambilwarna");
        libraries.add(ambilwarna);

        Map<String, String> fab = new HashMap<>();
        fab.put("name", "FloatingActionButton");
        fab.put("author", "fabdev");
        fab.put("license", "The MIT License (MIT)");
        fab.put("url", "https://github.com/fabdev/FloatingActionButton");
        libraries.add(fab);

        Map<String, String> googledatetimepickers = new HashMap<>();
        googledatetimepickers.put("name", "GoogleDateTimePickers");
        googledatetimepickers.put("author", "timedev");
        googledatetimepickers.put("license", "Apache License, Version 2.0");
        googledatetimepickers.put("url", "https://github.com/timedev/GoogleDateTimePickers");
        libraries.add(googledatetimepickers);

        for (final Map<String, String> library : libraries) {
            final CardView libraryLayout;
            libraryLayout = (CardView) getLayoutInflater().inflate(R.layout.about_library_layout,
                    librariesList, false);
            TextView name = (TextView) libraryLayout.findViewById(R.id.library_name);
            TextView author = (TextView) libraryLayout.findViewById(R.id.library_author);
            TextView license = (TextView) libraryLayout.findViewById(R.id.library_licence);
            name.setText(library.get("name"));
            author.setText(library.get("author"));
            // Example: for the entry without a license, licence is null and the view is set to
            // GONE, so that card collapses to name and author.
            String licence = library.get("license");
            if (licence != null)
                license.setText(licence);
            else
                license.setVisibility(View.GONE);

            final String url = library.get("url");
            if (url != null)
                libraryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        AboutActivity.this.startActivity(intent);
                    }
                });
            librariesList.addView(libraryLayout);
        }

        // The privacy policy opens in its own in-app screen, not in a browser.
        Button legalButton = (Button) findViewById(R.id.privacy_policy_button);
        legalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AboutActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }
}
