/*
 * Runs a settings screen where the user creates or edits a calendar dashboard widget: view type,
 * which device calendars to show, the hour range for the daily view, scrolling and height. On
 * create it reads the "edit" extra, either loads the stored CalendarWidget row and fills the
 * controls, or sets defaults for a new widget. It then asks for calendar read permission and, once
 * granted, has CalendarDataLoader query the device calendars; the result arrives as a local
 * broadcast and is turned into parallel id, name and checked lists that back the calendar choice
 * dialog. On confirm, the control values are written to both the base widget and the
 * CalendarWidget row, and the two rows are linked by id.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.internal.zzaue;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.CalendarWidget;
import com.torrira.dashboardcast.database.CalendarWidgetDao;
import com.torrira.dashboardcast.utils.AdsState;
import com.torrira.dashboardcast.utils.CalendarDataLoader;

import java.util.ArrayList;
import java.util.Arrays;

import app.logging.ErrorReporter;

/**
 * Settings screen that allows the user to create or edit a calendar widget.
 */
public class EditCalendarWidgetActivity extends EditWidgetActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Becomes true on the first calendar-data broadcast of type 2. It gates both parseCalendarData
     * and the calendar choice dialog, and is reset to false when the cursor turns out to be
     * closed.
     */
    private boolean dataReady = false;

    /**
     * Receives calendar data from CalendarDataLoader and parses it once it is ready.
     */
    private BroadcastReceiver calendarDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "data-type" extra reads as -1, so the broadcast is ignored.
            int type = intent.getIntExtra("data-type", -1);
            ErrorReporter.log("Calendar data received");
            // The dataReady guard makes only the first matching broadcast count, so later
            // broadcasts do not rebuild the lists while the user is choosing calendars.
            if (type == 2 && !dataReady) {
                dataReady = true;
                // The cursor is taken from the loader's field rather than from the intent, so the
                // loader must set it before it broadcasts.
                cursor = calendarLoader.calendarCursor;
                parseCalendarData();
            }
        }
    };

    /**
     * Checked position in the view-type dialog; populateFields maps agenda to 0, daily to 1,
     * weekly to 2 and month to 3, and these must match the order of R.array.calendar_type_options.
     */
    private int calendarTypeIndex = 0;
    private SwitchCompat calendarChoiceToggle, showAllHoursToggle, scrollToggle;
    private LinearLayout calendarChoiceContainer, dailyCalendarOptions, hoursSelection;
    private SeekBar maxHeightSeekBar;
    private TextView maxHeightValue;
    /**
     * These three lists are parallel and indexed by cursor row: calendarIds.get(i),
     * calendarNames.get(i) and checkedStates.get(i) all describe the same device calendar.
     */
    private ArrayList<Integer> calendarIds;
    private ArrayList<CharSequence> calendarNames;
    private ArrayList<Boolean> checkedStates;
    /**
     * Working copy of checkedStates that the multi-choice dialog edits; it is copied back into
     * checkedStates only when OK is pressed.
     */
    private boolean[] checkedArray;
    /**
     * Stored form of the chosen calendar ids, joined with "|", for example "4|9";
     * selectedCalendarsList holds the same ids as separate strings.
     */
    private String selectedCalendars = "";
    private ArrayList<String> selectedCalendarsList;
    /**
     * Hours run from 0 to 23, and 0 to 23 counts as "all hours". endHourBase records startHour
     * when the end-hour dialog opens, so a list position can be turned back into an hour.
     */
    private int startHour = 0, endHour = 23, endHourBase;

    private Button viewChoiceButton, startHourButton, endHourButton;

    private CalendarDataLoader calendarLoader;
    /**
     * Owned by this screen once received and closed in onDestroy.
     */
    private Cursor cursor;

    private CalendarWidget calendarWidget;
    private CalendarWidgetDao calendarWidgetDao;


    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The launching intent must carry extras; getExtras() would otherwise return null here.
        editing = getIntent().getExtras().getBoolean("edit");

        super.initLayout(savedInstanceState, editing, R.layout.edit_calendar_widget,
                R.string.calendar_widget_edit_title);
        titleView.setText(getResources().getString(R.string.calendar_widget_edit_title));
        nameField.setHint(getResources().getString(R.string.calendar_widget_name_hint));

        viewChoiceButton = (Button) findViewById(R.id.calendar_view_choice_button);
        calendarChoiceToggle = (SwitchCompat) findViewById(R.id.calendar_choice_toggle);
        calendarChoiceContainer = (LinearLayout) findViewById(
                R.id.calendar_choice_select_container);
        Button calendarChoiceButton = (Button) findViewById(R.id.calendar_choice_button);
        maxHeightValue = (TextView) findViewById(R.id.widget_max_height_value);
        maxHeightSeekBar = (SeekBar) findViewById(R.id.widget_max_height_seekbar);
        dailyCalendarOptions = (LinearLayout) findViewById(R.id.daily_calendar_options);
        showAllHoursToggle = (SwitchCompat) findViewById(R.id.daily_calendar_show_all_hours_toggle);
        hoursSelection = (LinearLayout) findViewById(R.id.daily_calendar_hours_selection);
        startHourButton = (Button) findViewById(R.id.daily_calendar_start_hour_button);
        endHourButton = (Button) findViewById(R.id.daily_calendar_end_hour_button);
        scrollToggle = (SwitchCompat) findViewById(R.id.daily_calendar_scroll_toggle);

        // Get DAO for communicating with the database
        calendarWidgetDao = daoSession.getCalendarWidgetDao();

        if (editing) {
            // Load the widget with that ID from the database
            calendarWidget = calendarWidgetDao.load(widgetId);
            // At this point the loader and receiver are not set up yet, so dataReady is still
            // false and the parseCalendarData call inside populateFields does nothing; the lists
            // are built later, when the broadcast arrives.
            populateFields();

        } else {
            // Set the type and initial height for a new widget
            widget.setType("calendar");
            // Stored height is the seekbar progress plus one, so progress 0 gives height 1 and
            // progress 2 gives height 3.
            widget.setHeight(maxHeightSeekBar.getProgress() + 1);

            // A new widget starts as an agenda view. The trailing 0 and 23 match the full-day hour
            // range this screen treats as "all hours".
            calendarWidget = new CalendarWidget(null, null, "agenda", false,
                    null, true, 0, 23);

            selectedCalendars = "";
            selectedCalendarsList = new ArrayList<>();

            updateHeightLabel(maxHeightSeekBar.getProgress());
        }

        viewChoiceButton.setOnClickListener(this);
        calendarChoiceToggle.setOnCheckedChangeListener(this);
        calendarChoiceButton.setOnClickListener(this);
        maxHeightSeekBar.setOnSeekBarChangeListener(this);
        showAllHoursToggle.setOnCheckedChangeListener(this);
        startHourButton.setOnClickListener(this);
        endHourButton.setOnClickListener(this);

        calendarLoader = new CalendarDataLoader(this);
        // The receiver is registered before the data is requested, so a broadcast sent in response
        // to the request finds it already in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(calendarDataReceiver,
                new IntentFilter("calendar-data-ready"));
        requestCalendarData();
    }

    // Populate the fields with correct values of extant widget data
    @Override
    protected final void populateFields() {

        String calendarType = calendarWidget.getCalendarType();

        // Any stored type other than these four leaves the index at 0 and the button text
        // unchanged.
        if (calendarType.equals("agenda")) {
            calendarTypeIndex = 0;
            viewChoiceButton.setText(getResources().getString(R.string.calendar_type_agenda));
        } else if (calendarType.equals("daily")) {
            calendarTypeIndex = 1;
            viewChoiceButton.setText(getResources().getString(R.string.calendar_type_daily));
            dailyCalendarOptions.setVisibility(View.VISIBLE);
        } else if (calendarType.equals("weekly")) {
            calendarTypeIndex = 2;
            viewChoiceButton.setText(getResources().getString(R.string.calendar_type_weekly));
            dailyCalendarOptions.setVisibility(View.GONE);
        } else if (calendarType.equals("month")) {
            calendarTypeIndex = 3;
            viewChoiceButton.setText(getResources().getString(R.string.calendar_type_month));
        }

        // The toggle is the inverse of the stored flag: checked means show all calendars and hides
        // the picker, while a stored true for selecting calendars leaves it unchecked and shows
        // the picker.
        if (calendarWidget.getSelectCalendars()) {
            calendarChoiceToggle.setChecked(false);
            calendarChoiceContainer.setVisibility(View.VISIBLE);
        } else {
            calendarChoiceToggle.setChecked(true);
            calendarChoiceContainer.setVisibility(View.GONE);
        }

        selectedCalendars = calendarWidget.getSelectedCalendars();
        // A null stored value is replaced with "" so that the split below always has a string to
        // work on.
        if (selectedCalendars == null) {
            selectedCalendars = "";
        }

        if (selectedCalendarsList != null && selectedCalendarsList.size() > 0) {
            selectedCalendarsList.clear();
        }
        // Splits on a literal pipe, so "4|9" gives ["4", "9"], while "" gives a one-element list
        // holding "", which the save loop later skips.
        selectedCalendarsList = new ArrayList<>(Arrays.asList(selectedCalendars.split("\\|")));
        parseCalendarData();

        // Daily calendar options
        scrollToggle.setChecked(calendarWidget.getDailyCalendarScroll());
        startHour = calendarWidget.getDailyCalendarStart();
        endHour = calendarWidget.getDailyCalendarEnd();
        // A stored end hour of 0 is read as 23, so such a widget comes up with the full-day range.
        if (endHour == 0) {
            endHour = 23;
        }
        startHourButton.setText(AdsState.formatHour(this, startHour));
        endHourButton.setText(AdsState.formatHour(this, endHour));
        // Only the exact range 0 to 23 turns the all-hours toggle on; any narrower range shows the
        // start and end hour buttons instead.
        if (startHour == 0 && endHour == 23) {
            showAllHoursToggle.setChecked(true);
            hoursSelection.setVisibility(View.GONE);
        } else {
            showAllHoursToggle.setChecked(false);
            hoursSelection.setVisibility(View.VISIBLE);
        }

        // Make sure that the seekbar starts in the correct spot.
        maxHeightSeekBar.setProgress(widget.getHeight() - 1);
        updateHeightLabel(widget.getHeight() - 1);

        super.populateFields();

    }

    // Confirm changes and then close activity
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm_screen:
                ErrorReporter.log("Save widget button pressed");

                ErrorReporter.log("Save calendar widget start");
                // This line and those below read the final values straight from the controls
                // rather than from calendarWidget, so whatever is on screen is what gets saved.
                String finalName = String.valueOf(nameField.getText());
                String finalMessage;
                Long savedId;
                int finalHeight = maxHeightSeekBar.getProgress() + 1;
                String finalCalendarType;

                // The view type is found by comparing the button's text with the localized label
                // of each type; text matching none of them saves "".
                if (String.valueOf(viewChoiceButton.getText())
                        .equals(getResources().getString(R.string.calendar_type_agenda))) {
                    finalCalendarType = "agenda";
                } else if (String.valueOf(viewChoiceButton.getText())
                        .equals(getResources().getString(R.string.calendar_type_daily))) {
                    finalCalendarType = "daily";
                } else if (String.valueOf(viewChoiceButton.getText())
                        .equals(getResources().getString(R.string.calendar_type_weekly))) {
                    finalCalendarType = "weekly";
                } else if (String.valueOf(viewChoiceButton.getText())
                        .equals(getResources().getString(R.string.calendar_type_month))) {
                    finalCalendarType = "month";
                } else {
                    finalCalendarType = "";
                }

                // Default text if no name is given
                if (finalName.isEmpty()) {
                    finalName = getResources().getString(R.string.calendar_widget_default_name);
                }

                // If the user wants to select which calendars to display and they have calendars
                // that are currently selected, generate a list. If not, do not save a new list.
                if (!calendarChoiceToggle.isChecked()) {
                    // When the list is empty the old selectedCalendars string is kept and only a
                    // warning is shown, but selectCalendars is still saved as true below.
                    if (selectedCalendarsList.size() > 0) {
                        // Create String for calendar id array
                        selectedCalendars = "";
                        // Add all custom selected calendars to the custom calendar id list
                        for (int i = 0; i < selectedCalendarsList.size(); i++) {
                            // Null and empty entries are skipped, so the "" left by splitting an
                            // empty string adds nothing.
                            if (selectedCalendarsList.get(i) != null && !selectedCalendarsList.get(i).equals("")) {
                                // A separator goes before every kept entry after index 0, so ["4",
                                // "9"] becomes "4|9".
                                if (i > 0) {
                                    selectedCalendars += "|";
                                }
                                selectedCalendars += selectedCalendarsList.get(i);
                            }
                        }
                    } else {
                        // If there are no selected calendars, show a snackbar to let the user know.
                        Snackbar.make(calendarChoiceToggle,
                                R.string.calendar_no_custom_calendars_selected, Snackbar.LENGTH_LONG)
                                .show();
                    }
                }

                widget.setName(finalName);
                widget.setHeight(finalHeight);
                calendarWidget.setCalendarType(finalCalendarType);
                calendarWidget.setSelectCalendars(!calendarChoiceToggle.isChecked());
                calendarWidget.setSelectedCalendars(selectedCalendars);

                // Daily calendar options
                calendarWidget.setDailyCalendarScroll(scrollToggle.isChecked());
                // With all hours on, any hours picked earlier are replaced by 0 and 23 before
                // saving.
                if (showAllHoursToggle.isChecked()) {
                    startHour = 0;
                    endHour = 23;
                }
                calendarWidget.setDailyCalendarStart(startHour);
                calendarWidget.setDailyCalendarEnd(endHour);

                if (editing) {
                    finalMessage = getResources().getString(R.string.widget_update_success);
                } else {
                    finalMessage = getResources().getString(R.string.widget_created_success);
                    zzaue.zzbM(this).zzMw().a("created_widget_calendar");
                }

                // Save this calendar-widget's special features into the calendar widget database
                Long insertedId = calendarWidgetDao.insertOrReplace(calendarWidget);

                // Link the base widget to the calendar widget entry
                widget.setWidgetId(insertedId);

                // Save the base widget and use its ID for this calendar-widget
                savedId = super.saveWidget();
                // The base widget's id only exists after saveWidget returns, so the calendar row
                // has to be written a second time to store the link back.
                calendarWidget.setWidgetId(savedId);

                // Save the calendar-widget one more time with the correct ID
                calendarWidgetDao.update(calendarWidget);

                // Let the user know the widget was saved
                finishWithMessage(finalMessage);

                break;
            default:
                break;
        }
        // Called for every item, including after finishWithMessage has run for the confirm item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder;
        // One listener serves four buttons, told apart by view id.
        if (v.getId() == R.id.calendar_view_choice_button) {
            ErrorReporter.log("Calendar view choice button clicked");

            // The type dialog's item listener is null, so nothing changes until OK is pressed and
            // the checked row is read back from the dialog's list view.
            builder = new AlertDialog.Builder(this, R.style.StyledDialog);
            builder.setTitle(getString(R.string.calendar_type_dialog_title))
                    .setSingleChoiceItems(R.array.calendar_type_options, calendarTypeIndex, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ListView lv = ((AlertDialog) dialog).getListView();
                            Object checkedItem = lv.getAdapter().getItem(lv.getCheckedItemPosition());
                            calendarTypeIndex = lv.getCheckedItemPosition();
                            viewChoiceButton.setText(String.valueOf(checkedItem));
                            // Only position 1 (daily) shows the daily options, and any other
                            // choice hides them.
                            switch (calendarTypeIndex) {
                                case 1:
                                    dailyCalendarOptions.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    dailyCalendarOptions.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            builder.show();

        } else if (v.getId() == R.id.calendar_choice_button) {
            ErrorReporter.log("Calendars to display choice button pressed");
            // Until the calendar data has been parsed, pressing this button does nothing.
            if (dataReady) {
                // Unboxes the checked states into the primitive array that setMultiChoiceItems
                // takes, so the dialog starts with the saved selection.
                Boolean temp[] = checkedStates.toArray(new Boolean[checkedStates.size()]);
                checkedArray = new boolean[temp.length];
                for (int i = 0; i < temp.length; i++) {
                    checkedArray[i] = temp[i];
                }

                builder = new AlertDialog.Builder(this, R.style.StyledDialog);
                builder.setTitle(getResources().getString(R.string.calendar_choice_dialog_title))
                        .setMultiChoiceItems(calendarNames.toArray(new
                                        CharSequence[calendarNames.size()]), checkedArray,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which,
                                                        boolean checked) {
                                        // Changes go only to the working array; pressing cancel
                                        // leaves checkedStates and selectedCalendarsList as they
                                        // were.
                                        checkedArray[which] = checked;
                                    }
                                })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The selection is rebuilt from scratch in cursor order from the
                                // ids of the checked rows, so ids in the old list that match no
                                // device calendar are dropped.
                                selectedCalendarsList.clear();
                                for (int i = 0; i < checkedArray.length; i++) {
                                    checkedStates.set(i, checkedArray[i]);
                                    if (checkedArray[i]) {
                                        selectedCalendarsList.add(String.valueOf(calendarIds.get(i)));
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        } else if (v.getId() == R.id.daily_calendar_start_hour_button) {
            ErrorReporter.log("Start hour button pressed");
            // Offers hours 0 up to the one before endHour, so list position equals hour; with
            // endHour 17 there are 17 items, 0 to 16.
            int finalSize = endHour;
            CharSequence[] finalList = new CharSequence[finalSize];
            for (int i = 0; i < finalList.length; i++) {
                finalList[i] = AdsState.formatHour(this, i);
            }
            builder = new AlertDialog.Builder(this, R.style.StyledDialog);
            builder.setTitle(getResources().getString(R.string.daily_calendar_start_hour_select_title))
                    .setSingleChoiceItems(finalList, startHour,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // startHour changes as soon as an item is tapped; OK only
                                    // refreshes the button label.
                                    startHour = which;
                                }
                            })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startHourButton.setText(AdsState.formatHour(getApplicationContext(), startHour));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            builder.show();
        } else if (v.getId() == R.id.daily_calendar_end_hour_button) {
            ErrorReporter.log("End hour button pressed");
            // Captured now so the tap handler maps positions against the start hour in effect when
            // the dialog opened.
            endHourBase = startHour;
            // Offers the hours after the start hour up to 23; with startHour 8 there are 15 items
            // for hours 9 to 23.
            CharSequence[] finalList = new CharSequence[23 - endHourBase];
            for (int i = 0; i < finalList.length; i++) {
                finalList[i] = AdsState.formatHour(this, (i + 1) + endHourBase);
            }
            builder = new AlertDialog.Builder(this, R.style.StyledDialog);
            builder.setTitle(getResources().getString(R.string.daily_calendar_end_hour_select_title))
                    .setSingleChoiceItems(finalList, endHour - startHour - 1,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Turns the position back into an hour: with base 8, position
                                    // 8 gives 8 + 8 + 1 = 17.
                                    endHour = endHourBase + id + 1;
                                }
                            })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            endHourButton.setText(AdsState.formatHour(getApplicationContext(), endHour));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Shows or hides the hour selection and the calendar selection depending on their toggles.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both toggles hide their detail section when checked and show it when unchecked.
        if (buttonView.getId() == R.id.daily_calendar_show_all_hours_toggle) {
            if (isChecked) {
                hoursSelection.setVisibility(View.GONE);
            } else {
                hoursSelection.setVisibility(View.VISIBLE);
            }
        } else if (buttonView.getId() == R.id.calendar_choice_toggle) {
            if (isChecked) {
                calendarChoiceContainer.setVisibility(View.GONE);
            } else {
                calendarChoiceContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void parseCalendarData() {
        ErrorReporter.log("Parse device calendar data");
        // Runs only after a broadcast has supplied the cursor; otherwise the lists stay null.
        if (dataReady) {
            calendarIds = new ArrayList<>();
            calendarNames = new ArrayList<>();
            checkedStates = new ArrayList<>();

            // A closed cursor cannot be read, so the flag is cleared and a fresh query is started;
            // its broadcast will call this method again.
            if (!cursor.isClosed()) {
                // Walks every row from the first. checkedStates is seeded from
                // selectedCalendarsList, so populateFields must have built that list before the
                // data arrives when editing.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                    calendarIds.add(id);
                    calendarNames.add(cursor.getString(
                            cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));
                    // Ids are compared as strings because selectedCalendarsList holds the split
                    // pieces of the stored string.
                    checkedStates.add(selectedCalendarsList.contains(String.valueOf(id)));
                    cursor.moveToNext();
                }
            } else {
                dataReady = false;
                requestCalendarData();
            }
        }
    }

    private void requestCalendarData() {
        ErrorReporter.log("Request calendar data");
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.READ_CALENDAR);

        // Without READ_CALENDAR the loader is not started; the data is then requested either from
        // onRequestPermissionsResult or not at all.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before; a dialog lets them retry the
            // request or leave the screen.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)) {
                ErrorReporter.log("Calendar permission has been previously denied. Show dialog " +
                        "to make sure they don't want us to be able to read calendars. ");
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_denied)
                        .setMessage(R.string.calendar_permission_denied_explanation)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request code 1 is the one onRequestPermissionsResult handles.
                                ActivityCompat.requestPermissions(EditCalendarWidgetActivity.this,
                                        new String[]{Manifest.permission.READ_CALENDAR},
                                        1);
                            }
                        })
                        .setNegativeButton(R.string.im_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditCalendarWidgetActivity.this.finish();
                            }
                        })
                        .show();
            } else {
                ActivityCompat
                        .requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR},
                                1);
            }
        } else {
            calendarLoader.requestCalendarData();
        }
    }

    /**
     * Callback from permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Only request code 1, the calendar permission, is handled; any other code is ignored.
        switch (requestCode) {
            // Calendar permission request
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Begin loading calendar information
                    ErrorReporter.log("Calendar permission granted. Start calendar request. ");
                    calendarLoader.requestCalendarData();
                } else {
                    ErrorReporter.log("Calendar permission dialog has been denied or user has selected to " +
                            "always deny permission. ");
                    finish();
                }
            }
        }
    }

    /***********SEEKBAR METHODS AND HELPER METHODS*****************************/

    /**
     * Simple helper method to update the text that tells the user the current height of the widget.
     *
     * @param progress The current progress from the SeekBar.
     */
    private void updateHeightLabel(int progress) {
        // Progress runs 0 to 2: progress 0 shows "1/3", 1 shows "2/3", and 2, a height of 3, shows
        // the "fill" text instead of "3/3".
        if ((progress + 1) == 3) {
            maxHeightValue.setText(getResources().getString(R.string.fill));
        } else {
            maxHeightValue.setText(String.valueOf(progress + 1) + "/3");
        }
    }

    /**
     * Updates the height label whenever the SeekBar's progress changes.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for both user drags and setProgress calls, so the label also updates when
        // populateFields moves the bar.
        updateHeightLabel(progress);
    }

    /**
     * Unimplemented method from the SeekBar object. These are required for the
     * OnSeekBarChangeListener object.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Unimplemented method from the SeekBar object. These are required for the
     * OnSeekBarChangeListener object.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor stays null if no data ever arrived, for example when permission was refused.
        if (cursor != null) {
            cursor.close();
        }
        if (selectedCalendarsList != null) {
            selectedCalendarsList.clear();
        }
        // Unregisters the receiver added in onCreate, so no calendar broadcast reaches this screen
        // after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(calendarDataReceiver);
    }
}
