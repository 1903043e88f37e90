/*
 * Binds each contact row through the column mapping of SimpleCursorAdapter, then stars the row
 * when its number column equals the stored emergency number and attaches the caller's single click
 * listener. Both setters only store a value, so rows already on screen change only when the list
 * binds them again.
 */
package com.almero.app.safetymode;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

/**
 * Contact list adapter that stars the emergency number's row and hands row clicks to a listener.
 */
public class ContactsCursorAdapter extends SimpleCursorAdapter {

    private String mEmergencyNumber = "";
    private View.OnClickListener mOnClickListener;

    public ContactsCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    public void setEmergencyNumber(String number) {
        mEmergencyNumber = number;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        String number = cursor.getString(cursor.getColumnIndex("number"));
        ImageView star = (ImageView) view.findViewById(R.id.image);
        // The match is on exact strings: "0101112222" and "010-111-2222" are different numbers
        // here, and a null number is never starred.
        star.setImageResource(number != null && number.equals(mEmergencyNumber)
                ? R.drawable.btn_star_sel_dark : R.drawable.btn_star_non_dark);
        view.setOnClickListener(mOnClickListener);
    }
}
