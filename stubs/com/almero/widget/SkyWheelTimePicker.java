package com.almero.widget;

import android.content.Context;
import android.widget.TimePicker;

/**
 * Stand-in for the platform's wheel time picker: the framework TimePicker.
 */
public class SkyWheelTimePicker extends TimePicker {

    public SkyWheelTimePicker(Context context) {
        super(context);
    }
}
