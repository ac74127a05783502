/*
 * Renders the cast device picker's rows as single-choice checked text. Each row's label comes from
 * this adapter's own items list, and its check mark comes from the owning dialog's selectedIndex,
 * so a row shows as checked exactly when its position equals that index.
 */
package com.torrira.dashboardcast.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

final class CastDeviceAdapter extends ArrayAdapter<String> {
    final CastDeviceDialog dialog;
    final ArrayList items;

    CastDeviceAdapter(CastDeviceDialog dialog, Context context, List listItems, ArrayList items) {
        super(context, android.R.layout.simple_list_item_single_choice, listItems);
        this.dialog = dialog;
        this.items = items;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) dialog.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
        }
        ((CheckedTextView) convertView).setText((CharSequence) items.get(position));
        // The check state is set in both directions because a recycled view may still carry the
        // mark of the row it showed before.
        if (position == dialog.selectedIndex) {
            ((CheckedTextView) convertView).setChecked(true);
        } else {
            ((CheckedTextView) convertView).setChecked(false);
        }
        convertView.setTag(position);
        return convertView;
    }
}
