/*
 * Edits or creates an RSS widget from a feed URL, two switches for images and HTML tag stripping,
 * and a height seek bar. The inherited widget record holds the name, type and height, while
 * RSSWidget holds the feed settings. Nothing is sent to the receiver while editing. All values are
 * copied from the views into the records only on confirm, which writes both records and closes the
 * screen.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.internal.zzaue;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.RSSWidget;
import com.torrira.dashboardcast.database.RSSWidgetDao;

import app.logging.ErrorReporter;

public class EditRSSWidgetActivity extends EditWidgetActivity implements SeekBar.OnSeekBarChangeListener {

    private RSSWidget rssWidget;
    private RSSWidgetDao rssWidgetDao;
    private EditText rssUrl;
    private SwitchCompat showImageSwitch;
    private SwitchCompat stripHtmlTagsSwitch;
    private SeekBar widgetMaxHeightSeekbar;
    private TextView widgetMaxHeightValue;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        editing = getIntent().getExtras().getBoolean("edit");
        super.initLayout(savedInstanceState, editing, R.layout.edit_rss_widget, R.string.rss_widget_edit_title);
        titleView.setText(getResources().getString(R.string.rss_widget_edit_title));
        nameField.setHint(getResources().getString(R.string.rss_widget_name_hint));

        rssUrl = (EditText) findViewById(R.id.rss_url);
        showImageSwitch = (SwitchCompat) findViewById(R.id.rss_show_images_switch);
        stripHtmlTagsSwitch = (SwitchCompat) findViewById(R.id.rss_strip_html_tags_switch);

        widgetMaxHeightValue = (TextView) findViewById(R.id.widget_max_height_value);
        widgetMaxHeightSeekbar = (SeekBar) findViewById(R.id.widget_max_height_seekbar);
        widgetMaxHeightSeekbar.setOnSeekBarChangeListener(this);

        rssWidgetDao = daoSession.getRSSWidgetDao();

        // Only editing calls populateFields, so a new widget takes its height and label straight
        // from the bar's layout default.
        if (editing) {
            rssWidget = rssWidgetDao.load(widgetId);
            populateFields();
        } else {
            widget.setType("rss");
            widget.setHeight(widgetMaxHeightSeekbar.getProgress() + 1);
            rssWidget = new RSSWidget(null, null, null, true, true);
            setMaxHeightLabel(widgetMaxHeightSeekbar.getProgress());
        }
    }

    @Override
    protected final void populateFields() {
        rssUrl.setText(rssWidget.getFeedUrl());
        showImageSwitch.setChecked(rssWidget.getShowImages());
        stripHtmlTagsSwitch.setChecked(rssWidget.getStripHtmlTags());
        // Heights 1 to 3 become progress 0 to 2, and the label is drawn from that progress.
        widgetMaxHeightSeekbar.setProgress(widget.getHeight() - 1);
        setMaxHeightLabel(widget.getHeight() - 1);
        super.populateFields();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm_screen:
                ErrorReporter.log("Save widget button pressed");
                ErrorReporter.log("Save rss widget start");
                String url = String.valueOf(rssUrl.getText());
                // Height is progress plus 1, so progress 2 saves height 3.
                Integer size = widgetMaxHeightSeekbar.getProgress() + 1;
                // An empty URL blocks the save with a message and leaves the screen open; the URL
                // gets no other check.
                if (url.isEmpty()) {
                    Snackbar.make(rssUrl, R.string.rss_url_not_entered_error, Snackbar.LENGTH_LONG).show();
                    break;
                }
                String name;
                if (!String.valueOf(nameField.getText()).isEmpty()) {
                    name = String.valueOf(nameField.getText());
                } else {
                    name = getResources().getString(R.string.rss_widget_default_name);
                }
                widget.setName(name);
                widget.setHeight(size);

                rssWidget.setFeedUrl(url);
                rssWidget.setShowImages(showImageSwitch.isChecked());
                rssWidget.setStripHtmlTags(stripHtmlTagsSwitch.isChecked());

                String message;

                if (editing) {
                    message = getResources().getString(R.string.widget_update_success);
                } else {
                    message = getResources().getString(R.string.widget_created_success);
                    zzaue.zzbM(this).zzMw().a("created_widget_rss");
                }

                // The feed row is inserted to get an id for the widget record. The base class then
                // saves the widget, and its returned id is stored on the feed row by a final
                // update.
                Long id = rssWidgetDao.insertOrReplace(rssWidget);
                widget.setWidgetId(id);

                Long rssWidgetID = super.saveWidget();
                rssWidget.setWidgetId(rssWidgetID);
                rssWidgetDao.update(rssWidget);
                this.finishWithMessage(message);
        }
        // Runs for every item, including after a blocked save.
        return super.onOptionsItemSelected(item);
    }

    private void setMaxHeightLabel(int label) {
        // Progress 2 reads fill, and lower values read as thirds; progress 1 shows 2/3.
        if (label + 1 == 3) {
            widgetMaxHeightValue.setText(getResources().getString(R.string.fill));
        } else {
            widgetMaxHeightValue.setText(String.valueOf(label + 1) + "/3");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the label follows the bar; the height is taken from it on confirm.
        setMaxHeightLabel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
