// Stand-in for the colour picker sample's ColorPickerSwatch (minified b_2); only its listener
// interface (a_2 = OnColorSelectedListener, a(int) = onColorSelected) is used.
package it.gmariotti.android.example.colorpicker.calendarstock;

public class b_2 {

    public interface a_2 {
        void a(int color);
    }
}
