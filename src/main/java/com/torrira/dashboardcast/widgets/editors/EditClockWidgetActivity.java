/*
 * Edits or creates a clock widget. The inherited widget record holds the name, type and height,
 * while a separate ClockWidget row holds the time zone and the show-name flag. onCreate wires the
 * views and then either loads the existing row or prepares a new one. The name field, the toggle
 * and the time zone dialog change these records as the user works, and once the clock row has an
 * id each change is also pushed to the cast receiver as a JSON WidgetMessage. The confirm action
 * writes both records in a fixed order and closes the screen.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.internal.zzaue;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.ClockWidget;
import com.torrira.dashboardcast.database.ClockWidgetDao;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.utils.TimeZoneList;
import com.torrira.dashboardcast.utils.TimeZoneList.TimeZoneItem;
import com.torrira.dashboardcast.widgets.WidgetMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.logging.ErrorReporter;

public class EditClockWidgetActivity extends EditWidgetActivity implements
        TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout displayNameButton;
    private SwitchCompat displayNameToggle;
    private TextView displayNameButtonStatus;
    private LinearLayout timezoneButton;
    TextView timezoneButtonStatusText;

    private ClockWidgetDao clockWidgetDao;
    ClockWidget clockWidget;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before initLayout because it is passed in there; without the extra the screen
        // creates a new widget.
        editing = getIntent().getBooleanExtra("edit", false);
        super.initLayout(savedInstanceState, editing, R.layout.edit_clock_widget, R.string.clock_widget_edit_title);
        displayNameButton = (LinearLayout) findViewById(R.id.display_widget_name_button);
        displayNameButtonStatus = (TextView) findViewById(R.id.display_widget_name_button_status);
        displayNameToggle = (SwitchCompat) findViewById(R.id.display_widget_name_toggle);
        displayNameButton.setOnClickListener(this);
        displayNameToggle.setOnCheckedChangeListener(this);

        timezoneButton = (LinearLayout) findViewById(R.id.timezone_button);
        timezoneButtonStatusText = (TextView)findViewById(R.id.timezone_button_status_text);
        timezoneButton.setOnClickListener(this);

        titleView.setText(getResources().getString(R.string.clock_widget_edit_title));
        nameField.setHint(getResources().getString(R.string.clock_widget_name_hint));
        // Listening to the name field lets afterTextChanged push every keystroke of the name to
        // the receiver.
        nameField.addTextChangedListener(this);
        clockWidgetDao = daoSession.getClockWidgetDao();

        // Only the editing path calls populateFields, so a new clock shows the layout defaults for
        // the toggle and the time zone label.
        if (editing) {
            clockWidget = clockWidgetDao.load(widgetId);
            populateFields();
        } else {
            widget.setType("clock");
            widget.setHeight(1);
            clockWidget = new ClockWidget();
        }

    }

    @Override
    protected final void populateFields() {
        // A null flag from storage becomes false, so the unboxing in setChecked below cannot fail.
        if (clockWidget.getShowName() == null) {
            clockWidget.setShowName(false);
        }
        // setChecked fires onCheckedChanged only when the state really changes, so loading a true
        // flag also updates the status text and sends a title update.
        displayNameToggle.setChecked(clockWidget.getShowName());

        //find timezone display name
        if(clockWidget.getTimezone() != null){
            // Resolving through TimeZone.getTimeZone compares on Java's ID for the stored string,
            // and an unknown string resolves to GMT.
            TimeZone timeZone = TimeZone.getTimeZone(clockWidget.getTimezone());
            List<TimeZoneItem> zones = TimeZoneList.getInstance(this).zones;
            TimeZoneItem result = null;
            for(TimeZoneItem item: zones){
                if(item.timeZone.getID().equals(timeZone.getID())){
                    result = item;
                    break;
                }
            }
            timezoneButtonStatusText.setText(result.displayName);
        }

        super.populateFields();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm_screen:
                ErrorReporter.log("Save widget button pressed");
                ErrorReporter.log("Save clock widget start");
                String name;
                // An empty field falls back to the default clock name string.
                if (!String.valueOf(nameField.getText()).isEmpty()) {
                    name = String.valueOf(nameField.getText());
                } else {
                    name = getResources().getString(R.string.clock_widget_default_name);
                }
                widget.setName(name);
                String message;

                if (editing) {
                    message = getResources().getString(R.string.widget_update_success);
                } else {
                    message = getResources().getString(R.string.widget_created_success);
                    zzaue.zzbM(this).zzMw().a("created_widget_clock");
                }

                // The clock row is written first so its id can be put on the widget record. The
                // base class then saves the widget and returns an id, which is written back onto
                // the clock row by a second update, so the two records point at each other.
                Long id = clockWidgetDao.insertOrReplace(clockWidget);
                widget.setWidgetId(id);

                Long clockWidgetID = super.saveWidget();
                clockWidget.setWidgetId(clockWidgetID);
                clockWidgetDao.update(clockWidget);
                this.finishWithMessage(message);
                break;
        }
        // The base handler runs for every item, including after a confirm.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit updates only the in-memory name and, for a stored clock, the receiver's title;
        // nothing reaches the database until confirm.
        widget.setName(String.valueOf(nameField.getText()));
        sendTitleUpdate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.display_widget_name_button:
                // Tapping the whole row flips the switch, which in turn runs onCheckedChanged.
                displayNameToggle.setChecked(!displayNameToggle.isChecked());
                break;
            case R.id.timezone_button:{

                // The shared list is copied, so inserting the Automatic entry leaves the
                // singleton's list unchanged for later readers such as populateFields.
                final List<TimeZoneItem> zones = new ArrayList<>(TimeZoneList.getInstance(this).zones);
                // Add Automatic option (no time zone) to beginning of list
                zones.add(0, new TimeZoneItem(null, getString(R.string.clock_timezone_automatic_title), getString(R.string.clock_timezone_automatic_description)));
                // getView writes each row's displayName into text1, replacing the adapter's
                // default toString text.
                ArrayAdapter<TimeZoneItem> arrayAdapter = new ArrayAdapter<TimeZoneItem>(this,
                        android.R.layout.simple_list_item_1, android.R.id.text1, zones){

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text = (TextView) view.findViewById(android.R.id.text1);
                        text.setText(zones.get(position).displayName);
                        return view;
                    }
                };

                new AlertDialog.Builder(this)
                        .setTitle(R.string.clock_timezone_dialog_title)
                        .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which indexes the copied list: position 0 is Automatic
                                        // and stores a null time zone, and position 3 is the third
                                        // entry of the shared list.
                                        TimeZoneItem item = zones.get(which);
                                        TimeZone timeZone = item.timeZone;
                                        clockWidget.setTimezone(timeZone != null ? timeZone.getID() : null);
                                        timezoneButtonStatusText.setText(item.displayName);

                                        // Only a clock with an id tells the receiver; otherwise
                                        // the choice waits in clockWidget until confirm writes it.
                                        if(clockWidget.getId() != null) {
                                            WidgetMessage message = new WidgetMessage("clock", clockWidget.getId(), "update-timezone");
                                            message.addData("timezone", clockWidget.getTimezone());
                                            CastManager.getInstance().sendMessage(message.toJSONString());
                                        }

                                    }
                                }
                        ).show();
            }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is stored before the title update so that the message carries the new value.
        clockWidget.setShowName(isChecked);
        sendTitleUpdate();
        if (isChecked) {
            displayNameButtonStatus.setText(R.string.clock_widget_show_name_description_on);
        } else {
            displayNameButtonStatus.setText(R.string.clock_widget_show_name_description_off);
        }
    }

    /**
     * Sends the show-name flag and the current name together in one update-title message, and only
     * for a clock with an id. Both the name field and the toggle call it, so the receiver always
     * gets both values.
     */
    private void sendTitleUpdate(){
        if(clockWidget.getId() != null) {
            WidgetMessage message = new WidgetMessage("clock", clockWidget.getId(), "update-title");
            message.addData("showName", clockWidget.getShowName());
            message.addData("name", widget.getName());
            CastManager.getInstance().sendMessage(message.toJSONString());
        }
    }
}
