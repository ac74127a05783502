// Stand-in for the radial time picker dialog of mirko.android.datetimepicker (not published): a
// plain dialog holding the platform TimePicker. OK hands the chosen hour and minute to the
// listener; Cancel closes it without a call.
package mirko.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

@SuppressWarnings("deprecation")
public class e extends DialogFragment {

    /** Called with the time the user set. */
    public interface c_2 {
        void a(int hour, int minute);
    }

    private c_2 listener;
    private int hour;
    private int minute;
    private boolean is24Hour;

    /** A dialog opening at hour:minute, in 24-hour mode when is24Hour is set. */
    public static e a(c_2 listener, int hour, int minute, boolean is24Hour) {
        e dialog = new e();
        dialog.listener = listener;
        dialog.hour = hour;
        dialog.minute = minute;
        dialog.is24Hour = is24Hour;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(is24Hour);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.a(picker.getCurrentHour(), picker.getCurrentMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
