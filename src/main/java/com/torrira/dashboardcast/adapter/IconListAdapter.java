/*
 * Adapter that shows a text item with a matching icon in each list row, taking icon i from a
 * separate list kept in step with string i.
 */
package com.torrira.dashboardcast.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrira.dashboardcast.R;

import java.util.List;

public final class IconListAdapter extends ArrayAdapter<String> {

    int layoutResId;
    /**
     * Must have a drawable for every position of the string list, since getView reads icons at the
     * same index.
     */
    List<Drawable> icons;

    public IconListAdapter(Context context, int layoutResId, List<String> strings, List<Drawable> icons) {
        super(context, layoutResId, strings);
        this.layoutResId = layoutResId;
        this.icons = icons;
    }

    @Override
    public final View getView(int pos, View inputView, ViewGroup parent) {
        LinearLayout outputView;

        // A new row is a plain LinearLayout with the given layout inflated into it. Recycled rows
        // are cast back to LinearLayout, so they must be rows this adapter made.
        if (inputView == null) {
            outputView = new LinearLayout(getContext());

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(layoutResId, outputView, true);

        } else {
            outputView = (LinearLayout) inputView;
        }

        TextView strView = (TextView) outputView.findViewById(R.id.textView);
        ImageView imgView = (ImageView) outputView.findViewById(R.id.imageView);
        strView.setText(getItem(pos));
        imgView.setImageDrawable(icons.get(pos));

        return outputView;
    }
}
