// Stand-in for the colour picker sample's ColorPickerSwatch; only its listener
// interface is used.
package it.gmariotti.android.example.colorpicker.calendarstock;

public class ColorPickerSwatch {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
