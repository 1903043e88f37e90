package com.almero.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the platform's wheel time picker dialog: a picker and an OK button that reports
 * the picked time.
 */
public class SkyWheelTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(SkyWheelTimePicker view, int hourOfDay, int minute);
    }

    private final OnTimeSetListener mListener;
    private final SkyWheelTimePicker mPicker;

    public SkyWheelTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
            int minute, boolean is24HourView) {
        super(context);
        mListener = listener;
        mPicker = new SkyWheelTimePicker(context);
        mPicker.setIs24HourView(is24HourView);
        mPicker.setHour(hourOfDay);
        mPicker.setMinute(minute);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            mListener.onTimeSet(mPicker, mPicker.getHour(), mPicker.getMinute());
        }
    }
}
