// Stand-in for the radial time picker dialog of mirko.android.datetimepicker (not published): a
// plain dialog holding the platform TimePicker. OK hands the chosen hour and minute to the
// listener; Cancel closes it without a call. Unlike the library's, the listener is not handed the
// picker view.
package mirko.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

@SuppressWarnings("deprecation")
public class TimePickerDialog extends DialogFragment {

    /** Called with the time the user set. */
    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    private OnTimeSetListener listener;
    private int hour;
    private int minute;
    private boolean is24Hour;

    /** A dialog opening at hour:minute, in 24-hour mode when is24Hour is set. */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hour, int minute, boolean is24Hour) {
        TimePickerDialog dialog = new TimePickerDialog();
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
                            listener.onTimeSet(picker.getCurrentHour(), picker.getCurrentMinute());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
