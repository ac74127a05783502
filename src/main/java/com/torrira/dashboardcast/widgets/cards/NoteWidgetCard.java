/*
 * Shows a note widget's card with a loading bar and an edit button. It toggles between them from
 * "note" messages for this widget id and hides both on disconnect. The edit button opens the rich
 * text editor with the note's content and widget id, started for a result with request code 900,
 * so the result returns to the hosting activity's onActivityResult.
 */
package com.torrira.dashboardcast.widgets.cards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.torrira.dashboardcast.DashboardCastApplication;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.RichTextEditorActivity;
import com.torrira.dashboardcast.database.NoteWidget;

import app.logging.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoteWidgetCard extends WidgetCard implements View.OnClickListener {

    private NoteWidget noteWidget;


    private ProgressBar loadingBar;
    private Button editButton;


    public NoteWidgetCard(Activity activity, long widgetId, ViewGroup containerLayout) {
        super(activity, widgetId, containerLayout, R.layout.note_widget_element_layout);

        // Loaded once. onClick reads its content and id when the button is pressed.
        noteWidget = DashboardCastApplication.getDaoSession().getNoteWidgetDao().load(widgetId);

        loadingBar = (ProgressBar) cardView.findViewById(R.id.note_widget_loading);

        editButton = (Button) cardView.findViewById(R.id.open_note_content_editor);
        editButton.setOnClickListener(this);

    }

    /**
     * Only the "loading" and "loaded" actions change the card. Other actions, or messages for
     * another widget id, are ignored.
     */
    @Override
    public final void onMessage(JSONObject message) {

        try {
            if(!message.getString("type").equals("note"))
                return;

            long widgetId = message.getLong("widgetId");

            if(getWidgetId() != widgetId)
                return;

            String action = message.getString("action");

            if(action.equals("loading")){
                loadingBar.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
            }
            else if(action.equals("loaded")) {
                loadingBar.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e) {
            ErrorReporter.error(e, null);
        }

    }


    @Override
    public final void onClick(View view) {
        if(view.getId() == R.id.open_note_content_editor) {

            Intent noteEditorIntent = new Intent(activity, RichTextEditorActivity.class);
            noteEditorIntent.putExtra("extra-editor-title",
                    activity.getString(R.string.note_widget_editor_activity_title));

            noteEditorIntent.putExtra("extra-editor-content",
                    noteWidget.getContent());

            noteEditorIntent.putExtra("extra-widget-id",
                    noteWidget.getId());

            // Request code 900 lets the hosting activity tell this editor result apart from
            // others.
            activity.startActivityForResult(noteEditorIntent, 900);
        }
    }

    /**
     * Hides both views, so the edit button stays hidden until a later "loaded" message.
     */
    @Override
    public final void onDisconnect() {

        loadingBar.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
    }

}
