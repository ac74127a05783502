/*
 * Creates or edits a break widget, which has no settings beyond the shared name: onCreate loads
 * the BreakWidget row when editing or starts a blank one, and saving stores the break row and the
 * shared widget row, each keyed to the other.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.BreakWidget;
import com.torrira.dashboardcast.database.BreakWidgetDao;

import app.logging.ErrorReporter;

public class EditBreakWidgetActivity extends EditWidgetActivity {

    private BreakWidget breakWidget;
    private BreakWidgetDao breakWidgetDao;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing edit extra defaults to false, so the screen opens in create mode.
        editing = getIntent().getBooleanExtra("edit", false);
        super.initLayout(savedInstanceState, editing, R.layout.edit_break_widget, R.string.break_widget_edit_title);
        titleView.setText(getResources().getString(R.string.break_widget_edit_title));
        nameField.setHint(getResources().getString(R.string.break_widget_name_hint));
        breakWidgetDao = daoSession.getBreakWidgetDao();
        if (editing) {
            breakWidget = breakWidgetDao.load(widgetId);
            populateFields();
        } else {
            widget.setType("break");
            breakWidget = new BreakWidget();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Long widgetId;
        switch (item.getItemId()) {
            case R.id.confirm_screen: {
                String message;
                ErrorReporter.log("Save widget button pressed");
                ErrorReporter.log("Save break widget start");
                // An empty name field falls back to the default break widget name.
                final String newName = (String.valueOf(this.nameField.getText()).equals("")) ? getResources().getString(R.string.break_widget_default_name) : String.valueOf(this.nameField.getText());
                widget.setName(newName);
                if (editing) {
                    message = getResources().getString(R.string.widget_update_success);
                } else {
                    message = getResources().getString(R.string.widget_created_success);
                }
                // The break row is written first so its key can be set on the widget; the widget
                // key returned by saveWidget is then written back with a second update.
                widgetId = breakWidgetDao.insertOrReplace(breakWidget);
                widget.setWidgetId(widgetId);
                widgetId = super.saveWidget();
                breakWidget.setWidgetId(widgetId);
                breakWidgetDao.update(breakWidget);
                finishWithMessage(message);
                break;
            }
        }
        // The base handler runs for every item, including after a save.
        return super.onOptionsItemSelected(item);
    }
}
