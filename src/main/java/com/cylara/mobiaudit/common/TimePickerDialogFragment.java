/*
 * Shows a time picker that opens at the hour and minute given to setup and adds the shared clear
 * button. Call setup before the dialog is created, because onCreateDialog reads the listeners and
 * the time only from the fields that setup fills.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

/**
 * A time picker starting at the given time, with a third button that clears the answer.
 */
public class TimePickerDialogFragment extends PickerDialogFragment {

    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private int hour;
    private int minute;

    public void setup(TimePickerDialog.OnTimeSetListener timeSetListener, DialogInterface.OnCancelListener cancelListener,
            DialogInterface.OnClickListener clearListener, int hour, int minute) {
        this.timeSetListener = timeSetListener;
        this.cancelListener = cancelListener;
        this.clearListener = clearListener;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The 12- or 24-hour clock follows the device setting, but the hour passed in stays 0 to
        // 23 either way.
        return withClearButton(new TimePickerDialog(getActivity(), timeSetListener, hour, minute,
                DateFormat.is24HourFormat(getActivity())));
    }
}
