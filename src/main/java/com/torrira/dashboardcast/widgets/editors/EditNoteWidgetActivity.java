/*
 * Edits or creates a note widget. Its content is written in a separate rich text editor, and its
 * font size, scroll speed and height come from three seek bars. The inherited widget record keeps
 * the name, type and height, while noteWidget keeps the content, font size and scroll speed. Bar
 * progress is offset from the stored values: font size is progress plus 10 and height is progress
 * plus 1, while scroll speed is used as is. For a note that already has an id, content edits and
 * released font or speed bars are sent to the receiver at once. Everything is written to the
 * database only on confirm.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.logging.ErrorReporter;
import com.google.android.gms.internal.zzaue;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.RichTextEditorActivity;
import com.torrira.dashboardcast.database.NoteWidget;
import com.torrira.dashboardcast.database.NoteWidgetDao;
import com.torrira.dashboardcast.utils.CastManager;
import com.torrira.dashboardcast.widgets.WidgetMessage;

public class EditNoteWidgetActivity extends EditWidgetActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private NoteWidget noteWidget;
    private LinearLayout noteContentButton;

    private SeekBar fontSizeSeekbar;
    private TextView fontSizeValue;
    private SeekBar scrollSpeedSeekbar;
    private TextView scrollSpeedValue;
    private SeekBar maxHeightSeekbar;
    private TextView maxHeightValue;

    private NoteWidgetDao noteWidgetDao;

    private CastManager castManager;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        editing = getIntent().getBooleanExtra("edit", false);
        super.initLayout(savedInstanceState, editing, R.layout.edit_note_widget, R.string.note_widget_title);
        titleView.setText(getResources().getString(R.string.note_widget_edit_title));
        nameField.setHint(getResources().getString(R.string.note_widget_name_hint));

        // Kept in a field because onActivityResult and onStopTrackingTouch both send through it.
        castManager = CastManager.getInstance();

        noteContentButton = (LinearLayout) findViewById(R.id.note_content_button);
         fontSizeSeekbar = (SeekBar) findViewById(R.id.font_size_seekbar);
         fontSizeValue = (TextView) findViewById(R.id.font_size_value);
         scrollSpeedSeekbar = (SeekBar) findViewById(R.id.scroll_speed_seekbar);
         scrollSpeedValue = (TextView) findViewById(R.id.scroll_speed_value);
         maxHeightValue = (TextView) findViewById(R.id.widget_max_height_value);
         maxHeightSeekbar = (SeekBar) findViewById(R.id.widget_max_height_seekbar);

        noteContentButton.setOnClickListener(this);
        fontSizeSeekbar.setOnSeekBarChangeListener(this);
        scrollSpeedSeekbar.setOnSeekBarChangeListener(this);
        maxHeightSeekbar.setOnSeekBarChangeListener(this);

        noteWidgetDao = daoSession.getNoteWidgetDao();

        // populateFields runs on both paths, so a new note also gets its bars and labels set from
        // the values below.
        if (editing) {
            noteWidget = noteWidgetDao.load(widgetId);
        } else {
            widget.setType("note");
            // The new height comes from the bar's layout default; progress 0 gives height 1.
            widget.setHeight(maxHeightSeekbar.getProgress() + 1);
            noteWidget = new NoteWidget(null, null, null, 14, 10);
        }

        populateFields();

    }

    @Override
    protected final void populateFields() {

        setFontSizeLabel(noteWidget.getFontSize() - 10);
        // Font size maps to progress by subtracting 10, so a size of 14 puts the bar at 4.
        fontSizeSeekbar.setProgress(noteWidget.getFontSize() - 10);

        setScrollSpeedLabel(noteWidget.getScrollSpeed());
        scrollSpeedSeekbar.setProgress(noteWidget.getScrollSpeed());

        // Height is 1-based and progress is 0-based; height 3 sets progress 2, which the label
        // shows as fill.
        maxHeightSeekbar.setProgress(widget.getHeight() - 1);
        setMaxHeightLabel(widget.getHeight() - 1);

        super.populateFields();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 900 is the request code used in onClick, so only a successful return from that editor is
        // handled; a cancel keeps the old content.
        if(requestCode == 900 && resultCode == Activity.RESULT_OK){
            noteWidget.setContent(data.getStringExtra("extra-editor-content"));

            // If widget already exists then tell the receiver to update its content
            if(noteWidget.getId() != null){
                // The message carries only the type, id and action, with no content data.
                WidgetMessage message = new WidgetMessage("note", noteWidget.getId(), "update-content");
                castManager.sendMessage(message.toJSONString());
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.note_content_button:
                Intent noteInput = new Intent(this, RichTextEditorActivity.class);
                noteInput.putExtra("extra-editor-title", getString(R.string.note_widget_editor_activity_title));
                // The editor gets the current content so it opens on the existing text.
                noteInput.putExtra("extra-editor-content", noteWidget.getContent());
                noteInput.putExtra("extra-widget-id", noteWidget.getWidgetId());
                startActivityForResult(noteInput, 900);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm_screen:
                ErrorReporter.log("Save widget button pressed");
                ErrorReporter.log("Save note widget start");
                // A note without content cannot be saved: the break skips the whole save and the
                // screen stays open.
                if (noteWidget.getContent() == null || noteWidget.getContent().isEmpty()) {
                    Snackbar.make(nameField, getString(R.string.note_widget_no_content), Snackbar.LENGTH_LONG).show();
                    break;
                }

                String name;
                if (!String.valueOf(nameField.getText()).isEmpty()) {
                    name = String.valueOf(nameField.getText());
                } else {
                    name = getResources().getString(R.string.note_widget_default_name);
                }
                widget.setName(name);
                // Bar values are read back into the records only here, since onProgressChanged
                // changes just the labels.
                widget.setHeight(maxHeightSeekbar.getProgress() + 1);

                noteWidget.setFontSize(fontSizeSeekbar.getProgress() + 10);
                noteWidget.setScrollSpeed(scrollSpeedSeekbar.getProgress());

                String message;

                if (editing) {
                    message = getResources().getString(R.string.widget_update_success);
                } else {
                    message = getResources().getString(R.string.widget_created_success);
                    zzaue.zzbM(this).zzMw().a("created_widget_note");
                }

                // The note row is inserted to get an id for the widget record. The base class then
                // saves the widget, and its returned id is written onto the note row by a final
                // update.
                Long id = noteWidgetDao.insertOrReplace(noteWidget);
                widget.setWidgetId(id);

                Long noteWidgetId = super.saveWidget();
                noteWidget.setWidgetId(noteWidgetId);
                noteWidgetDao.update(noteWidget);
                this.finishWithMessage(message);
        }


        return super.onOptionsItemSelected(item);
    }


    private void setScrollSpeedLabel(int label) {

        scrollSpeedValue.setText(String.valueOf(label));

    }

    private void setFontSizeLabel(int label) {

        fontSizeValue.setText(String.valueOf(label + 10));

    }


    private void setMaxHeightLabel(int label) {
        // Progress 2 is the last step and reads fill; progress 0 shows 1/3 and progress 1 shows
        // 2/3.
        if (label + 1 == 3) {
            maxHeightValue.setText(getResources().getString(R.string.fill));
        } else {
            maxHeightValue.setText(String.valueOf(label + 1) + "/3");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.font_size_seekbar) {
            // setFontSizeLabel adds 10, the same offset confirm saves, so progress 5 shows 15.
            setFontSizeLabel(progress);
        } else if (seekBar.getId() == R.id.scroll_speed_seekbar) {
            setScrollSpeedLabel(progress);
        } else if (seekBar.getId() == R.id.widget_max_height_seekbar) {
            setMaxHeightLabel(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // if widget already exists then instruct cast receiver to update widget settings
        Long noteWidgetId = noteWidget.getId();
        if(noteWidgetId != null) {
            String action = null;
            WidgetMessage message = new WidgetMessage("note", noteWidgetId);

            if (seekBar.getId() == R.id.font_size_seekbar) {
                action = "update-font-size";
                message.addData("fontSize", seekBar.getProgress() + 10);
            } else if (seekBar.getId() == R.id.scroll_speed_seekbar) {
                action = "update-scroll-speed";
                message.addData("scrollSpeed", seekBar.getProgress());
            }

            // The max height bar sets no action, so its change is never sent and waits for
            // confirm.
            if(action != null) {
                message.setAction(action);
                castManager.sendMessage(message.toJSONString());
            }
        }

    }
}
