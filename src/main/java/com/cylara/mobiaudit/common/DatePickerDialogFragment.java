/*
 * Shows a date picker that opens at the date given to setup and adds the shared clear button. Call
 * setup before the dialog is created, because onCreateDialog reads the listeners and the date only
 * from the fields that setup fills.
 */
package com.cylara.mobiaudit.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A date picker starting at the given date, with a third button that clears the answer.
 */
public class DatePickerDialogFragment extends PickerDialogFragment {

    private DatePickerDialog.OnDateSetListener dateSetListener;
    private int year;
    private int month;
    /**
     * The month is passed unchanged to DatePickerDialog, which counts months from 0, so January is
     * 0 and December is 11.
     */
    private int day;

    public void setup(DatePickerDialog.OnDateSetListener dateSetListener, DialogInterface.OnCancelListener cancelListener,
            DialogInterface.OnClickListener clearListener, int year, int month, int day) {
        this.dateSetListener = dateSetListener;
        this.cancelListener = cancelListener;
        this.clearListener = clearListener;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return withClearButton(new DatePickerDialog(getActivity(), dateSetListener, year, month, day));
    }
}
