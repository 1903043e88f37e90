/*
 * Cursor adapter that keeps a check flag for each row position in a boolean array, separate from
 * the cursor. bindView sets each row's checkbox from that array. The checkbox itself is not
 * clickable, so changes come through setChecked, which a MultiCheckListener calls on touch drags
 * or key presses. Each change can be echoed to that listener, which mirrors it into the ListView,
 * and to an IMultiCheckedListener.
 */
package com.almero.app.safetymode;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;

import com.almero.app.safetymode.interfaces.IMultiCheckedListener;

public class MultiCheckAdapter extends SimpleCursorAdapter {

    /**
     * Indexed by cursor position. When it is null or empty, setChecked does nothing and
     * getCheckedState returns false.
     */
    boolean[] mIsMultiCheckedItems; 
    private CheckBox checkBoxView;

    private MultiCheckListener mCheckStateListener;
    private IMultiCheckedListener mIMultiCheckedListener;

    public MultiCheckAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    public MultiCheckAdapter(Context context, int layout, Cursor c, String[] from, int[] to,boolean[] multicheckbox) {
        super(context, layout, c, from, to);
        mIsMultiCheckedItems = multicheckbox;
    }

    /**
     * Replaces the flags with a new all-false array of the given size; a count of 0 or less keeps
     * the current array.
     */
    public void setListCheckItem(int nListCount) {
        if(nListCount>0)
            mIsMultiCheckedItems = new boolean[nListCount] ;
    }

    public boolean[] getListCheckedItem(){
        return mIsMultiCheckedItems;
    }
    public int getCheckedItemNumber(){
    
        int i = 0;
        for ( boolean isCheck : mIsMultiCheckedItems ) {
            if ( isCheck )
                i++;
        }
        return i;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        setCheckBox(context, view, cursor.getPosition());

    }


    /**
     * Rows are recycled, so the checkbox state is set from the array on every bind instead of
     * being kept by the view.
     */
    private void setCheckBox(Context context,View view,int nPos){
        checkBoxView = (CheckBox)view.findViewById(R.id.checkbox_view);
        checkBoxView.setClickable(false);
        if(mCheckStateListener !=null){
            checkBoxView.setOnKeyListener(mCheckStateListener);
        }
        if(mIsMultiCheckedItems !=null && mIsMultiCheckedItems.length > 0)
            checkBoxView.setChecked(mIsMultiCheckedItems[nPos]); 
        
    }

    public void setChecked(int position, boolean needNotify) {
        if(mIsMultiCheckedItems !=null && mIsMultiCheckedItems.length > 0){
            // Toggles the flag. needNotify gates only the MultiCheckListener echo; the
            // IMultiCheckedListener is told either way.
            mIsMultiCheckedItems[position] =  !mIsMultiCheckedItems[position];
            if (needNotify && mCheckStateListener != null) {
                mCheckStateListener.onChangedCheckState(position, mIsMultiCheckedItems[position]);
            }
            if(mIMultiCheckedListener !=null){
                mIMultiCheckedListener.onCheckedListener(position);
            }
        }
    }
    public void setChecked(int position,boolean checkState , boolean needNotify) {
        if(mIsMultiCheckedItems !=null && mIsMultiCheckedItems.length > 0){
            // Sets the flag directly, so applying the same state twice leaves it unchanged but
            // still notifies.
            mIsMultiCheckedItems[position] = checkState;
            if (needNotify && mCheckStateListener != null) {
                mCheckStateListener.onChangedCheckState(position, mIsMultiCheckedItems[position]);
            }
            if(mIMultiCheckedListener !=null){
                mIMultiCheckedListener.onCheckedListener(position);
            }
        }
    }
    
    public boolean getCheckedState(int position) {
        return (mIsMultiCheckedItems !=null && mIsMultiCheckedItems.length > 0)?mIsMultiCheckedItems[position]:false;
        
    }

    public void setOnChangedCheckStateListener(MultiCheckListener l) {
        mCheckStateListener = l;
    }
    
    public void setOnCheckedListener(IMultiCheckedListener l) {
        mIMultiCheckedListener = l;
    }
    
    public void setCheckedItems(boolean[] isChecks) {
        mIsMultiCheckedItems  = isChecks; 
        
    }
}
