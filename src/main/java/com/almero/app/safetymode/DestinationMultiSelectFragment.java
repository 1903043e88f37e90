/*
 * Shows the same destination rows from the provider in a multiple-choice list, with a custom
 * action bar holding back, delete and a selection-count button whose popup selects or deselects
 * all rows. refreshActionBar runs on each resume: it queries a fresh cursor into mCursor, rebuilds
 * the action bar, and calls setMultiSelectionAdapter. That method either creates a
 * MultiCheckAdapter or hands the new cursor to the retained adapter and carries over its check
 * array. Check changes arrive through onCheckedListener, which shows the delete button only while
 * something is checked and updates the count label. Delete removes each checked row by _id, blanks
 * the secure settings when a removed row was the selected destination, and returns to the previous
 * fragment.
 */
package com.almero.app.safetymode;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.almero.app.safetymode.contentprovider.SafetyModeProvider;
import com.almero.app.safetymode.interfaces.IMultiCheckedListener;

import java.util.Locale;

public class DestinationMultiSelectFragment extends AbstractSelectFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, IMultiCheckedListener, View.OnLongClickListener {
    /**
     * Set to the last checked position when a retained adapter is reused; otherwise it stays 0.
     */
    protected int mIndex = 0;

    private String defaultFrom[] = new String[] { "address" };
    private int defaultTo[] = new int[] { android.R.id.text1 };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance means mMultiCheckAdapter survives configuration changes, so
        // setMultiSelectionAdapter takes its reuse branch and keeps the user's checks.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;
        XmlResourceParser parser = mContext.getResources().getLayout(R.layout.fragment_multi_destination);
        mRootView = mInflater.inflate(parser, container,    false);
        parser.close();

        return mRootView;
    }

    /**
     * The new orientation is passed to the current MultiCheckListener; in landscape the up arrow
     * is also turned off.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsLandScape = true;
        } else {
            mIsLandScape = false;
        }

        if(mIsLandScape) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        }

        if(mListener != null) {
            mListener.setOrientation(mIsLandScape);
        }
    }

    public void onResume() {
        super.onResume();

        // Orientation is read again here because refreshActionBar passes mIsLandScape into a new
        // MultiCheckListener.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsLandScape = true;
        } else {
            mIsLandScape = false;
        }

        refreshActionBar();
    }

    protected void refreshActionBar() {
        // mCursor is replaced on every resume; the adapter takes it below and closes the one
        // before.
        mCursor = getCursorFromProvider();

        ActionBar actionBar = getActivity().getActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new custom view is inflated on every refresh, so the button fields always point at the
        // bar that is on screen.
        RelativeLayout customView = (RelativeLayout) inflater.inflate(R.layout.actionbar_multi_select_layout, null);

        ImageButton backbutton= (ImageButton)customView.findViewById(R.id.button_back_clear);
        backbutton.setOnClickListener(this);
        backbutton.setFocusable(true);

        mButtonDelete = (ImageButton)customView.findViewById(R.id.button_delete);
        mButtonDelete.setOnClickListener(this);
        mButtonDelete.setOnLongClickListener(this);

        mSelectionButton = (Button) customView.findViewById(R.id.button_selection);
        mSelectionButton.setOnClickListener(this);
        mSelectionButton.requestFocus();

        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT));

        // A new popup is anchored to the new selection button on each refresh.
        mPopupMenu = new PopupMenu(mContext, mSelectionButton);

        mPopupMenu.setOnMenuItemClickListener(this);

        setMultiSelectionAdapter();
    }

    /**
     * Newest first by descending _id, the same order as the single-choice list but without its
     * placeholder row, so position 0 is the highest _id.
     */
    private Cursor getCursorFromProvider() {
        return mContext.getContentResolver().query(
                SafetyModeProvider.CONTENT_URI_DESTINATION,
                SafetyModeProvider.ALL_PROJECTION_DESTINATION,
                null,
                null,
                "_id DESC");
    }

    /**
     * Must run after mCursor and mButtonDelete are set by refreshActionBar, because both are used
     * here.
     */
    private void setMultiSelectionAdapter() {
        mListView = (ListView)mRootView.findViewById(R.id.list_destination);
        mListView.setDivider(mContext.getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setItemsCanFocus(true);

        boolean[] checkedItems = null;

        // Reuse branch. Example: saved checks [false, true, true] set mIndex to 2, the last
        // checked position.
        if(mMultiCheckAdapter != null) {
            mMultiCheckAdapter.changeCursor(mCursor);
            checkedItems = mMultiCheckAdapter.getListCheckedItem();

            int position = 0;
            for(boolean item : checkedItems) {
                if(item) {
                    mIndex = position;
                }

                position++;
            }

            // The delete button's visibility is only set in this branch; for a new adapter it
            // keeps the layout's default until onCheckedListener runs.
            int selection = mMultiCheckAdapter.getCheckedItemNumber();

            if(selection>0) {
                mButtonDelete.setVisibility(View.VISIBLE);
            } else {
                mButtonDelete.setVisibility(View.GONE);
            }
        }
        else {
            mMultiCheckAdapter = new MultiCheckAdapter(mContext,
                    R.layout.custom_single_choice_multi_destination,
                    mCursor,
                    defaultFrom,
                    defaultTo);
        }

        // A new listener is built for each adapter setup and receives the list's touch, scroll and
        // key events as well as the adapter's check-state changes.
        mListener = new MultiCheckListener(mContext, mListView, mMultiCheckAdapter, mIsLandScape);

        mListView.setAdapter(mMultiCheckAdapter);
        mListView.setOnTouchListener(mListener);
        mListView.setOnScrollListener(mListener);
        mListView.setOnKeyListener(mListener);

        mMultiCheckAdapter.setOnChangedCheckStateListener(mListener);
        mMultiCheckAdapter.setOnCheckedListener(this);

        // Restores the carried-over flags; a new adapter instead gets a check array sized to the
        // current list count.
        if(checkedItems != null) {
            mMultiCheckAdapter.setCheckedItems(checkedItems);
        }
        else {
            mMultiCheckAdapter.setListCheckItem(mListView.getCount());
        }

        // The label shows how many rows are checked, through the button_selection_number format.
        mSelectionButton.setText(mContext.getString(
                R.string.button_selection_number, mMultiCheckAdapter.getCheckedItemNumber()));
    }

    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.button_back_clear :  {
                backFragment();
            }
            break;

            case R.id.button_delete :  {
                // Walks the check array by adapter position and fetches each checked row through
                // getItem. Example: checks [true, false, true] delete the rows at positions 0 and
                // 2 by their _id.
                boolean[] arrayChecked = mMultiCheckAdapter.getListCheckedItem();
                int position = 0;
                boolean isDeletedItems = false;
                Cursor deletedCursor = null;

                for(boolean isChecked : arrayChecked) {
                    if(isChecked) {
                        deletedCursor = (Cursor)mMultiCheckAdapter.getItem(position);

                        int id
                        = deletedCursor.getInt(deletedCursor.getColumnIndex("_id"));

                        int checked
                        = deletedCursor.getInt(deletedCursor.getColumnIndex("checked"));

                        // When a removed row held checked=1, the secure settings are blanked
                        // before the delete so no removed address stays selected.
                        isDeletedItems = checked==1;

                        if(isDeletedItems) {
                            saveDestinationInfo(null);
                        }

                        mContext.getContentResolver().delete(SafetyModeProvider.CONTENT_URI_DESTINATION,
                                "_id=?",
                                new String[] {String.valueOf(id)});
                     }

                    position++;
                }

                if(deletedCursor != null) {
                    deletedCursor.close();
                    deletedCursor = null;
                }

                Toast.makeText(getActivity(), mContext.getText(R.string.toast_deleted), Toast.LENGTH_SHORT).show();
                // Leaves this screen right after deleting, and onResume of the list fragment
                // rebuilds its rows from the provider.
                backFragment();
            }
            break;

            case R.id.button_selection :
            { /* Show PopUp Menu */
                // Passes true to showPopupButton only when every row in mCursor is checked.
                int numOfChecks = mMultiCheckAdapter.getCheckedItemNumber();
                int listCount = mCursor.getCount();
                showPopupButton(numOfChecks == listCount);
                mPopupMenu.setOnMenuItemClickListener(this);
            }
            break;
        }
    }

    public void onDestroy() {
        //remove setting of custom actionbar
        ActionBar actionBar = getActivity().getActionBar();
        // From API 26 the list comes back before this screen goes, so only this screen's own bar is removed.
        if (actionBar.getCustomView() != null && actionBar.getCustomView().findViewById(R.id.button_delete) != null) {
            actionBar.setCustomView(null);
        }
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // The up arrow is restored only in portrait, matching onConfigurationChanged, which turns
        // it off in landscape.
        if(!mIsLandScape) { actionBar.setDisplayHomeAsUpEnabled(true); }

        super.onDestroy();
    }

    /**
     * The item is identified by comparing its title text with the select-all and deselect-all
     * strings. Both branches set every row in mCursor, refresh the count label and notify the
     * adapter, and the method returns false either way.
     */
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        String menuString = item.getTitle().toString();

        if(menuString.equals(mContext.getString(R.string.button_select_all))) {
            for(int position = 0; position<mCursor.getCount(); position++) {
                mMultiCheckAdapter.setChecked(position, true,  true);
            }

            result = false;

            mSelectionButton.setText(mContext.getString(
                    R.string.button_selection_number, mMultiCheckAdapter.getCheckedItemNumber()));
            mMultiCheckAdapter.notifyDataSetChanged();
        }
        else if(menuString.equals(mContext.getString(R.string.button_deselect_all))) {
            for(int position = 0; position<mCursor.getCount(); position++) {
                mMultiCheckAdapter.setChecked(position, false,  true);
            }

            result = false;
            mSelectionButton.setText(mContext.getString(
                    R.string.button_selection_number, mMultiCheckAdapter.getCheckedItemNumber()));
            mMultiCheckAdapter.notifyDataSetChanged();
        }

        return result;
    }

    /**
     * Uses the same three setting keys as DestinationFragment; blanking all of them is what that
     * fragment's onResume reads as "no destination".
     */
    protected void saveDestinationInfo(final Address destinationInfo) {
        if(destinationInfo == null) {
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_address", "");
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_latitude", "");
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_longitude", "");
        }
        else {
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_address", destinationInfo.getAddressLine(0));

            String latitudeInfo = String.valueOf(destinationInfo.getLatitude());
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_latitude", latitudeInfo);

            String longitudeInfo = String.valueOf(destinationInfo.getLongitude());
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_longitude", longitudeInfo);
        }
    }

    /**
     * Reads the cursor's current row; the _id goes into the phone field as text, and the other
     * fields are set only when their column text passes isValidString.
     */
    protected Address makeAddressFromCursor(Cursor cursor) {
        Address address = new Address(Locale.getDefault());

        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        address.setPhone(String.valueOf(id));

        cursor.getString(cursor.getColumnIndex("timestamp"));

        String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
        if(isValidString(latitude)) {
            address.setLatitude(Double.valueOf(latitude));
        }

        String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
        if(isValidString(longitude)) {
            address.setLongitude(Double.valueOf(longitude));
        }

        String addressDescription = cursor.getString(cursor.getColumnIndex("address"));
        if(isValidString(addressDescription)) {
            address.setAddressLine(0, addressDescription);
        }

        return address;
    }

    /**
     * Called by the adapter when checks change. The delete button shows while at least one row is
     * checked, and the label shows the count, so 3 checked rows put 3 into
     * button_selection_number.
     */
    public void onCheckedListener(int position) {

        int numOfChecks = mMultiCheckAdapter.getCheckedItemNumber();

        if(numOfChecks>0) {
            mButtonDelete.setVisibility(View.VISIBLE);
        }
        else {
            mButtonDelete.setVisibility(View.GONE);
        }

        mSelectionButton.setText(
                mContext.getString(R.string.button_selection_number, numOfChecks));
    }

    /**
     * The toast is anchored on the pressed button, and returning true stops a click from following
     * the long press.
     */
    @Override
    public boolean onLongClick(View view)
    {
        showCustomToast(mContext, (ImageButton)view, mContext.getString(R.string.button_delete));
        return true;
    }
}
