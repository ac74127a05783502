// Stand-in for the colour picker sample's ColorPickerDialog (size 1 large or 2 small swatches). A
// dialog with a grid of plain colour squares, the selected one framed; each square is tagged with
// its colour, and a tap hands the colour to the listener and closes the dialog.
package it.gmariotti.android.example.colorpicker.calendarstock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerDialog extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int selected = args.getInt(KEY_SELECTED);
        int columns = Math.max(1, args.getInt(KEY_COLUMNS));
        float density = getActivity().getResources().getDisplayMetrics().density;
        int side = (int) ((args.getInt(KEY_SIZE) == 1 ? 64 : 48) * density);
        int margin = (int) (4 * density);

        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                grid.addView(row);
            }
            final int color = colors[i];
            View swatch = new View(getActivity());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            // The selected colour is marked here only by a thicker grey ring, whereas the
            // library's swatch draws a checkmark image over the selected colour.
            shape.setStroke(color == selected ? margin : 1, color == selected ? Color.GRAY : Color.LTGRAY);
            swatch.setBackground(shape);
            swatch.setTag(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE))
                .setView(grid)
                .create();
    }
}
