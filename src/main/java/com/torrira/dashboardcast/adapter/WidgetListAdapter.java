/*
 * Adapter that shows each stored widget as a row with its name and a localized label for its type.
 */
package com.torrira.dashboardcast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.logging.ErrorReporter;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.Widget;

import java.util.List;

public final class WidgetListAdapter extends ArrayAdapter<Widget> {
    private final Context context;
    /**
     * The same list is handed to the superclass, and getView reads names and types from this
     * reference by position.
     */
    private final List<Widget> widgets;

    public WidgetListAdapter(Context context, List<Widget> widgets) {
        super(context, R.layout.widget_row, widgets);
        this.context = context;
        this.widgets = widgets;
    }

    @Override
    public final View getView(int pos, View inputView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and inputView is never reused, so each scroll
        // creates new views.
        View rowView = layoutInflater.inflate(R.layout.widget_row, parent, false);
        TextView nameText = (TextView) rowView.findViewById(R.id.widget_name_text);
        TextView typeText = (TextView) rowView.findViewById(R.id.widget_type_text);

        String name = widgets.get(pos).getName();
        nameText.setText(name);
        String typeLabel;
        // Maps the stored type string to a label; for example, weather gives the
        // widget_type_weather string, and an unknown type gets an empty label.
        switch (widgets.get(pos).getType()) {
            case "clock":
                typeLabel = context.getString(R.string.widget_type_clock);
                break;
            case "weather":
                typeLabel = context.getString(R.string.widget_type_weather);
                break;
            case "rss":
                typeLabel = context.getString(R.string.widget_type_rss);
                break;
            case "calendar":
                typeLabel = context.getString(R.string.widget_type_calendar);
                break;
            case "stocks":
                typeLabel = context.getString(R.string.widget_type_stocks);
                break;
            case "audio":
                typeLabel = context.getString(R.string.widget_type_audio);
                break;
            case "map":
                typeLabel = context.getString(R.string.widget_type_map);
                break;
            case "break":
                typeLabel = context.getString(R.string.widget_type_break);
                break;
            default:
                typeLabel = "";
                break;
        }
        // A NullPointerException from setting the label is reported and the row is still returned,
        // with the type line left unset.
        try {
            typeText.setText(typeLabel);
        } catch (NullPointerException exc) {
            ErrorReporter.error(exc, null);
        }
        return rowView;
    }
}
