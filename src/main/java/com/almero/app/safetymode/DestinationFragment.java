/*
 * Shows the saved return destinations as a single-choice list whose first row means "no
 * destination", and keeps the chosen row mirrored in three secure settings (address, latitude,
 * longitude) and in the provider's "checked" column. On each resume, refreshActionBar rebuilds the
 * row list from the provider through syncArrayWithCursor and installs a new ArrayAdapter, and then
 * the row at mIndex is checked. Picking a row clears the checked flags, then either blanks the
 * settings (first row) or hands the address to updateQuery, which writes the address setting at
 * once and finishes the coordinates, flag and list refresh through an AsyncTask. The add button
 * opens a map picker activity, and the button_mode_change button opens
 * DestinationMultiSelectFragment.
 */
package com.almero.app.safetymode;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.almero.app.safetymode.contentprovider.SafetyModeProvider;

import java.util.ArrayList;
import java.util.Locale;

public class DestinationFragment extends AbstractSelectFragment implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener {
    public Button mSelectionTextButton;
    private Button mButtonAddDestination;
    /**
     * List position of the checked row: 0 is the "no destination" row, and provider rows start at
     * position 1.
     */
    protected int mIndex = 0;

    private static final String TAG = "DestinationFragment";

    /**
     * Last Address built from a provider row in updateQuery's background task.
     */
    private Address mDestinationAddress;
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Row labels for the list; syncArrayWithCursor replaces this with a new object each time, so
     * an existing adapter can still hold the older list.
     */
    private ArrayList<String> mArrayList;

    String[] defaultFrom = new String[] { "address" };
    int[] defaultTo = new int[] { android.R.id.text1 };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mArrayList = new ArrayList<String>();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // refreshActionBar has to run before the checks below, because it rebuilds mArrayAdapter
        // and mListView and sets mIndex from the provider flags.
        getActivity().setTitle(mContext.getString(R.string.title_return_destination));
        refreshActionBar();

        //Double check to confirm saved data and UI state
        String addressInfo = android.provider.Settings.Secure.getString(getContentResolver(),
                "safety_return_checker_address");

        // If the address setting fails isValidString while a row may still be flagged, the
        // provider flags and the settings are both reset so they agree on "no destination" and the
        // first row gets checked.
        if(!isValidString(addressInfo))
        {
            Log.e(TAG, "Error : no saved data but chekced state");
            updateAllUnChecked();
            saveDestinationInfo(null);
            mIndex = 0;
        }
        mListView.setItemChecked(mIndex, true);

        // The count includes the "no destination" row, so 5 saved destinations give 6 and disable
        // adding, while 4 saved give 5 and keep it enabled; onClick applies the same limit to
        // mArrayList.
        if(mArrayAdapter.getCount() > 5)
        {
            mButtonAddDestination.setEnabled(false);
        }
        else
        {
            mButtonAddDestination.setEnabled(true);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mInflater = inflater;
        // The layout is inflated through an XmlResourceParser from mContext's resources, and the
        // parser is closed once inflation is done.
        XmlResourceParser parser = mContext.getResources().getLayout(R.layout.fragment_destination);
        mRootView = mInflater.inflate(parser, container, false);
        parser.close();

        mButtonAddDestination = (Button) mRootView.findViewById(R.id.button_destination);
        mButtonAddDestination.setText(mContext.getString(R.string.button_add));
        mButtonAddDestination.setBackground(mContext.getResources().getDrawable(R.drawable.button_bg_dark));
        mButtonAddDestination.setTextColor(mContext.getResources().getColorStateList(R.color.button_text_color));
        // Clicks reach the button_destination case of onClick.
        mButtonAddDestination.setOnClickListener(this);

        return mRootView;
    }

    /**
     * Builds a new custom action-bar button on each call, replacing whatever custom view was set,
     * then reloads the rows and attaches a fresh adapter.
     */
    protected void refreshActionBar()
    {
        ActionBar actionBar = getActivity().getActionBar();
        mButtonAddDestination.setVisibility(View.VISIBLE);

        final int padding = getResources().getDimensionPixelSize(R.dimen.action_bar_switch_padding);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageButton switchbar = (ImageButton)inflater.inflate(R.layout.actionbar_default_layout, null);
        switchbar.setOnClickListener(this);
        switchbar.setFocusable(true);
        switchbar.setPadding(padding, 0, padding, 0);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(switchbar,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        // Must come before the size check and setDefaultListAdapter, because both read the
        // mArrayList that this call rebuilds.
        syncArrayWithCursor();

        // A size above 1 means at least one saved destination besides the placeholder row; with
        // only the placeholder, the mode button is hidden.
        if(mArrayList.size()>1)
        {
            switchbar.setVisibility(View.VISIBLE);
        }
        else
        {
            switchbar.setVisibility(View.GONE);
        }

        switchbar.setOnClickListener(this);
        // A long press shows the delete-mode toast from onLongClick.
        switchbar.setOnLongClickListener(this);

        setDefaultListAdapter();
    }

    /**
     * Newest first by descending _id, so list position 1 holds the row with the highest _id.
     */
    private Cursor getCursorFromProvider()
    {
        return mContext.getContentResolver().query(
                SafetyModeProvider.CONTENT_URI_DESTINATION,
                SafetyModeProvider.ALL_PROJECTION_DESTINATION,
                null,
                null,
                "_id DESC");
    }

    private void setDefaultListAdapter()
    {
        mListView = (ListView)mRootView.findViewById(R.id.list_destination);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(this);

        mListView.setDivider(mContext.getResources().getDrawable(R.drawable.pt_list_divider_holo_light));

        // The adapter wraps whatever list object mArrayList points to right now.
        mArrayAdapter = new ArrayAdapter<String>(mContext,
                R.layout.custom_single_choice_default_destination,
                android.R.id.text1,
                mArrayList);

        mListView.setAdapter(mArrayAdapter);
    }

    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.button_mode_change :
            {
                DestinationMultiSelectFragment destinationMultiFragment = new DestinationMultiSelectFragment();
                startFragment(destinationMultiFragment);

            }
            break;

            case R.id.button_destination :
            {
                // Size counts the placeholder row, so at most 5 saved destinations still allow the
                // picker to open.
                if(mArrayList.size() <= 5)
                {
                    Intent intent = new Intent();
                    // The picker is started by explicit component name, with
                    // FLAG_ACTIVITY_NEW_TASK, and it returns nothing to this fragment.
                    intent.setClassName("com.almero.app.safetymode", "com.almero.app.safetymode.activity.GMSMapPickerActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            break;
        }
    }

    public void onDestroyView()
    {
        //remove setting of custom actionbar
        ActionBar actionBar = getActivity().getActionBar();
        // From API 26 the next screen resumes before this view goes, so only this screen's own
        // button is removed.
        if (actionBar.getCustomView() != null && actionBar.getCustomView().getId() == R.id.button_mode_change) {
            actionBar.setCustomView(null);
        }
        // Home and title display are switched back on whether or not the custom view was removed.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        super.onDestroyView();
    }

    /**
     * Sets checked to 0 on every row whose checked is 1; rows holding other values are left as
     * they are.
     */
    private void updateAllUnChecked()
    {
        ContentValues values = new ContentValues();
        values.put("checked", 0);
        getContentResolver().update(SafetyModeProvider.CONTENT_URI_DESTINATION,
                values,
                "checked=?",
                new String[] {"1"});
    }

    /**
     * Example: provider rows with _id 7, 5 and 3, where 5 is checked, give [placeholder, address
     * 7, address 5, address 3] and mIndex 2. If several rows are checked, the last one in cursor
     * order (the lowest _id) wins; if none is checked, mIndex falls back to 0.
     */
    private void syncArrayWithCursor()
    {
        boolean isChecked = false;
        mArrayList = new ArrayList<String>();
        mArrayList.add(mContext.getString(R.string.text_no_destination));

        Cursor cursor = getCursorFromProvider();

        if(cursor.moveToFirst() == true)
        {
            int position = 1;

            do
            {
                String address
                = cursor.getString(cursor.getColumnIndex("address"));

                int checked
                = cursor.getInt(cursor.getColumnIndex("checked"));

                if(checked==1)
                {
                    isChecked = true;
                    mIndex = position;
                }
                position++;
                mArrayList.add(address);
            }
            while (cursor.moveToNext());
        }

        if(cursor != null)
        {
            cursor.close();
            cursor = null;
        }

        if(!isChecked)
        {
            mIndex = 0;
        }
    }

    /**
     * Only CheckedTextView rows are handled. Every flag is cleared before either branch, so the
     * earlier choice never stays flagged alongside the new one.
     */
    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
        if(view instanceof CheckedTextView)
        {
            mListView.clearChoices();
            mListView.setItemChecked(position,  true);

            updateAllUnChecked();

            if(position == 0)
            {
                saveDestinationInfo(null);
            }
            else
            {
                // The label text is passed on, and updateQuery finds the provider row by matching
                // that exact address text.
                updateQuery(mArrayList.get(position));
            }
        }
    }

    /**
     * The address setting is written at once on the calling thread. The query, the coordinate
     * settings and the checked=1 update run in doInBackground, and the list refresh runs in
     * onPostExecute on the UI thread. If no row matches, only the address setting changes.
     */
    private void updateQuery(final String address)
    {
        android.provider.Settings.Secure.putString(getContentResolver(),
                "safety_return_checker_address", address);

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                Cursor cursor = getContentResolver().query(SafetyModeProvider.CONTENT_URI_DESTINATION,
                        SafetyModeProvider.ALL_PROJECTION_DESTINATION,
                        "address=?",
                        new String[] {address},
                        null);

                try
                {
                    if(cursor.moveToFirst() == true)
                    {
                        // Assigned on the background thread.
                        mDestinationAddress = makeAddressFromCursor(cursor);
                        saveDestinationInfo(mDestinationAddress);

                        ContentValues values = new ContentValues();
                        values.put("checked", 1);
                        // Flags every row whose address equals the text, so duplicate addresses
                        // would all end up checked.
                        getContentResolver().update(SafetyModeProvider.CONTENT_URI_DESTINATION,
                                values,
                                "address=?",
                                new String[] {address});
                    }
                }
                finally
                {
                    if(cursor != null)
                    {
                        cursor.close();
                        cursor = null;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);

                // The resync is skipped when mContext is null, though the adapter refresh below
                // still runs with the current mArrayList.
                if(mContext != null)
                {
                    syncArrayWithCursor();
                }

                if(mArrayAdapter != null)
                {
                    // syncArrayWithCursor swapped in a new list object, so its rows are copied into
                    // the adapter's older list before the notify.
                    ArrayList<String> rows = new ArrayList<String>(mArrayList);
                    mArrayAdapter.clear();
                    mArrayAdapter.addAll(rows);
                    mArrayAdapter.notifyDataSetChanged();
                }
            }

        }.execute();
    }

    protected void saveDestinationInfo(Address destinationInfo)
    {
        if(destinationInfo == null)
        {
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_address", "");
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_latitude", "");
            android.provider.Settings.Secure.putString(getContentResolver(),
                    "safety_return_checker_longitude", "");
        }
        else
        {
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
     * Reads the cursor's current row, so the caller must have positioned it first. The _id is kept
     * as text in the phone field (for example, id 12 becomes "12"). Latitude, longitude and the
     * address line are only set when their column text passes isValidString.
     */
    protected Address makeAddressFromCursor(Cursor cursor)
    {
        Address address = new Address(Locale.getDefault());

        int id
        = cursor.getInt(cursor.getColumnIndex("_id"));
        address.setPhone(String.valueOf(id));

        cursor.getString(cursor.getColumnIndex("timestamp"));

        String latitude
        = cursor.getString(cursor.getColumnIndex("latitude"));

        if(isValidString(latitude))
        {
            // Double.valueOf throws NumberFormatException if the stored text is not numeric.
            address.setLatitude(Double.valueOf(latitude));
        }

        String longitude
        = cursor.getString(cursor.getColumnIndex("longitude"));

        if(isValidString(longitude))
        {
            address.setLongitude(Double.valueOf(longitude));
        }

        String addressDescription
        = cursor.getString(cursor.getColumnIndex("address"));

        if(isValidString(addressDescription))
        {
            address.setAddressLine(0, addressDescription);
        }

        return address;
    }

    /**
     * Returning true consumes the long press, so no click is delivered after it.
     */
    @Override
    public boolean onLongClick(View view)
    {
        showCustomToast(mContext, (ImageButton)view, mContext.getString(R.string.toast_delete_mode));
        return true;
    }
}
