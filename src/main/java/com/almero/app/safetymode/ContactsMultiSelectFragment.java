/*
 * A fragment that lists the stored safety-mode contacts as a multi-select list and deletes the
 * checked ones. Each resume requeries the provider, builds a custom action bar with back, delete
 * and selection-count buttons, and then binds the list. Binding reuses the adapter kept by the
 * retained instance, so checks survive rotation. Deleting keeps the emergency number setting
 * consistent with the remaining rows. Deleting every row turns off the dependent safety features
 * and clears the setting. Deleting only the emergency row promotes the first remaining row.
 */
package com.almero.app.safetymode;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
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
import com.almero.util.skysettings.Util_SkyOracle;

public class ContactsMultiSelectFragment extends AbstractSelectFragment
		implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, IMultiCheckedListener, View.OnLongClickListener {
	
	public static final String TAG = "ContactsFragment";

	/**
	 * Provider columns "name" and "number", bound in order to the two text views of each row.
	 */
	private String[] defaultFrom = {"name", "number"};
	private int[] defaultTo = { android.R.id.text1, android.R.id.text2 };
	/**
	 * Local copy of the "safetylock_phonenum" setting, read in onCreate, changed by delete and
	 * written back afterwards.
	 */
	private String mEmergencyNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Keeps the fragment and its mMultiCheckAdapter through rotation, which lets
		// setMultiSelectionAdapter restore the checked items.
		setRetainInstance(true);
		
		mEmergencyNumber = Settings.Secure.getString(getContentResolver(), "safetylock_phonenum");
		// Null becomes "" so the equals check in onClick needs no null guard.
		if(mEmergencyNumber == null) mEmergencyNumber = "";
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		XmlResourceParser resource = mContext.getResources().getLayout(R.layout.fragment_multi_contacts);

		View root = mInflater.inflate(resource, container, false);
		// The parser from getLayout is closed once inflation has used it.
		resource.close();
		mRootView = root;
		
		return root;
	}
	
	/**
	 * In landscape the up arrow is hidden. The new orientation is passed to the list listener so
	 * its handling matches the layout.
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

		if(mListener != null) mListener.setOrientation(mIsLandScape);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Orientation is read again here because onConfigurationChanged is not called on every
		// resume, and onDestroy relies on mIsLandScape.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsLandScape = true;
		} else {
			mIsLandScape = false;
		}

		refreshActionBar();
	}
	
	protected void refreshActionBar() {
		
		// A new query on each resume makes the list show rows changed elsewhere. The cursor is
		// handed to the adapter in setMultiSelectionAdapter.
		mCursor = getCursorFromProvider();
		
		final ActionBar actionbar = getActivity().getActionBar();
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(false);
		
		// make custom action bar layout for multi-selection menu.
		final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.actionbar_multi_select_layout,null);
		
		final ImageButton actionBackButton = (ImageButton) layout.findViewById(R.id.button_back_clear);
		actionBackButton.setOnClickListener(this);

		mButtonDelete = (ImageButton) layout.findViewById(R.id.button_delete);
		mButtonDelete.setOnClickListener(this);
		mButtonDelete.setOnLongClickListener(this);
		
		mSelectionButton = (Button) layout.findViewById(R.id.button_selection);
		mSelectionButton.setOnClickListener(this);
		mSelectionButton.requestFocus();
		
		actionbar.setCustomView(layout,	new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// A new popup anchored to the selection button is made on each refresh, with this fragment
		// handling its items.
		mPopupMenu = new PopupMenu(mContext, mSelectionButton);
		mPopupMenu.setOnMenuItemClickListener(this);
		
		setMultiSelectionAdapter();
		
	}

	private Cursor getCursorFromProvider() {
		return mContext.getContentResolver().query(SafetyModeProvider.CONTENT_URI_CONTACTS,
				SafetyModeProvider.ALL_PROJECTION_CONTACTS, null, null, null);
	}
	
	/**
	 * A surviving adapter keeps its checked array and delete-button state and takes the fresh
	 * cursor; only the first call creates it.
	 */
	private void setMultiSelectionAdapter() {

		mListView = (ListView) mRootView.findViewById(R.id.list_contacts);
		mListView.setDivider(mContext.getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemsCanFocus(true);
		
		// Menu updating.
		// while screen rotation happen, and restore a checked item numbers.
		boolean[] checkedItems = null;
		// A reused adapter swaps to the new cursor. The delete button is shown only while at least
		// one item is checked.
		if (mMultiCheckAdapter != null) {
			mMultiCheckAdapter.changeCursor(mCursor);
			checkedItems = mMultiCheckAdapter.getListCheckedItem();
			final int itemNumber = mMultiCheckAdapter.getCheckedItemNumber();

			if (itemNumber > 0) {
				mButtonDelete.setVisibility(View.VISIBLE);
			} else {
				mButtonDelete.setVisibility(View.GONE);
			}

		} else {

			// make adapter and set.
			mMultiCheckAdapter = new MultiCheckAdapter(mContext,
					R.layout.custom_single_choice_multi_contact, mCursor,
					defaultFrom, defaultTo);
		}

		// Settings ListView - Set Adapter - Check-item - OnTouch event
		// listener
		mListener = new MultiCheckListener(mContext, mListView,
				mMultiCheckAdapter, mIsLandScape);

		// A new listener is built on every call with the current orientation and attached for
		// touch, scroll, key and check-state events.
		mListView.setAdapter(mMultiCheckAdapter);
		mListView.setOnTouchListener(mListener);
		mListView.setOnScrollListener(mListener);
		mListView.setOnKeyListener(mListener);

		mMultiCheckAdapter.setOnChangedCheckStateListener(mListener);
		mMultiCheckAdapter.setOnCheckedListener(this);

		// A restored array keeps the previous checks; otherwise the adapter gets a fresh state
		// sized from the list's row count.
		if (checkedItems != null) {
			mMultiCheckAdapter.setCheckedItems(checkedItems);
		} else {
			mMultiCheckAdapter.setListCheckItem(mListView.getCount());
		}

		mSelectionButton.setText(mContext.getString(
				R.string.button_selection_number,
				mMultiCheckAdapter.getCheckedItemNumber()));
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back_clear:

			backFragment();

			break;
		case R.id.button_delete:

			// delete function.
			if (mMultiCheckAdapter != null) {

				// index walks every position while delIndex counts only the checked ones. Each
				// checked row is read through getItem and deleted by its number, which removes
				// every stored row with that number.
				final boolean[] arrayChecked = mMultiCheckAdapter.getListCheckedItem();
				int delIndex = 0;
				int index = 0;
				Cursor c = null;
				boolean isDeletedEmergency = false;
				boolean isTurnedOn;
				
				for (final boolean isChecked : arrayChecked) {
					if (isChecked) {
						delIndex++;

						c = (Cursor) mMultiCheckAdapter.getItem(index);
						final String num = c.getString(c.getColumnIndex("number"));

						mContext.getContentResolver().delete(SafetyModeProvider.CONTENT_URI_CONTACTS, 
								"number=?", new String[] { num });

						if( num.equals(mEmergencyNumber) ) {
							isDeletedEmergency = true;
						}
					}
					index++;
				}
				
				if(c != null ) {
					c.close();
				}
				
				Toast.makeText(getActivity(),
						mContext.getString(R.string.toast_deleted),
						Toast.LENGTH_SHORT).show();

				// Every row was checked, for example 3 checked of 3. The return checker, the
				// location sender and the "safetylock" value are each switched off, with a toast,
				// only if they were on. The emergency number is then cleared.
				if(delIndex == arrayChecked.length ) {
					isTurnedOn = Settings.Secure.getInt(getContentResolver(), "safety_return_checker_enable", 0) == 1;
					if(isTurnedOn){
						Settings.Secure.putInt(getContentResolver(), "safety_return_checker_enable", 0);
						Toast.makeText(getActivity(), 
								mContext.getString(R.string.toast_delete_all_turn_off), 
								Toast.LENGTH_SHORT ).show();
					}
					isTurnedOn =  Settings.Secure.getInt(getContentResolver(), "safety_location_sender_enable", 0) == 1;
					if(isTurnedOn) {
						Settings.Secure.putInt(getContentResolver(), "safety_location_sender_enable", 0);
						Toast.makeText(getActivity(),
								mContext.getString(R.string.toast_delete_all_turn_off),
								Toast.LENGTH_SHORT ).show();
					}
					if(Util_SkyOracle.getValue(mContext, "safetylock", "0").equals("1")) {
						Util_SkyOracle.setValue(mContext, "safetylock", "0", true);
						Toast.makeText(getActivity(), 
								mContext.getString(R.string.toast_delete_all_turn_off), 
								Toast.LENGTH_SHORT).show();
					}
					mEmergencyNumber = "";
						
				} else if(isDeletedEmergency){
					mCursor = getCursorFromProvider();
					if(mCursor.moveToFirst()) {
						mEmergencyNumber = mCursor.getString(mCursor.getColumnIndex("number"));
						Toast.makeText(getActivity(),
								mContext.getString(R.string.toast_delete_change_emergency_number),
								Toast.LENGTH_SHORT).show();
					} else {
						mEmergencyNumber = "";
					}
				}

				// The setting is written on every delete, even when it has not changed, before
				// returning to the previous fragment.
				Settings.Secure.putString(getContentResolver(), 
						"safetylock_phonenum", 
						mEmergencyNumber);
				backFragment();

			}
			break;

		// The popup is told whether all rows are checked, for example 2 checked of 2 rows gives
		// true.
		case R.id.button_selection:

			// true when every item in the list is checked.
			showPopupButton(
					(mMultiCheckAdapter.getCheckedItemNumber() == mCursor.getCount()));

			mPopupMenu.setOnMenuItemClickListener(this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Restores the standard action bar. The up arrow comes back only in portrait, matching
	 * onConfigurationChanged.
	 */
	@Override
	public void onDestroy() {
		final ActionBar actionbar = getActivity().getActionBar();
		actionbar.setCustomView(null);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		if(!mIsLandScape)
			actionbar.setDisplayHomeAsUpEnabled(true);

		super.onDestroy();
		
	}
	
	/**
	 * Items are matched by their title text against the string resources. Each branch sets every
	 * position up to the cursor count, refreshes the count label and redraws. Both branches return
	 * false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		
		final String title = item.getTitle().toString();
		
		if( title.equals( mContext.getString(R.string.button_select_all) ) ) {

			for(int i = 0; i < mCursor.getCount(); i++) {
				mMultiCheckAdapter.setChecked(i, true, true);
			}

			mSelectionButton.setText(mContext.getString(
					R.string.button_selection_number, mMultiCheckAdapter
							.getCheckedItemNumber()));

			mMultiCheckAdapter.notifyDataSetChanged();

			return false;
		} else if(title.equals(mContext.getString(R.string.button_deselect_all))){

			for(int i = 0; i < mCursor.getCount(); i++) {
				mMultiCheckAdapter.setChecked(i, false, true);
			}
			
			mSelectionButton.setText(mContext
					.getString(R.string.button_selection_number,
							mMultiCheckAdapter.getCheckedItemNumber()));

			mMultiCheckAdapter.notifyDataSetChanged();
		
		}
		return false;
	}

	/**
	 * Called by the adapter when a check changes. It applies the same delete-button visibility
	 * rule as the restore path and updates the count label.
	 */
	@Override
	public void onCheckedListener(int position) {
		final int itemNumber = mMultiCheckAdapter.getCheckedItemNumber();
		if (itemNumber > 0) {
			mButtonDelete.setVisibility(View.VISIBLE);
		} else {
			mButtonDelete.setVisibility(View.GONE);
		}

		mSelectionButton.setText(mContext.getString(
				R.string.button_selection_number, itemNumber));
	}

	/**
	 * Shows the delete label as a toast. Returning true consumes the long press.
	 */
	@Override
	public boolean onLongClick(View v) {
		showCustomToast(mContext, (ImageButton)v, mContext.getString(R.string.button_delete));
		return true;
	}
	
}
