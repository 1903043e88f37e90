/*
 * Shows the return checker screen in one of two layouts, picked by whether the return checker is
 * enabled in the secure settings. The start layout lets the user pick a destination, an expected
 * return time and contacts; its start button stays disabled until an address exists, a future time
 * is set, the contact state holds and location access is allowed. The stop layout lists the chosen
 * contacts and offers a stop button. Both layouts share setDefaultText, which reads the stored
 * address and time, shows them and loads contacts on a background task. A content observer plus an
 * onResume check leave the screen when the checker is switched off while the stop layout is
 * showing.
 */
package com.almero.app.safetymode;

import android.app.Dialog;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.widget.SkyWheelTimePicker;
import com.almero.widget.SkyWheelTimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ReturnCheckerFragment extends AbstractCommonFragment implements
		View.OnClickListener {

	private TextView mSummaryTime;
	private TextView mSummaryContacts;

	private static final int ID_TIME_POPUP = 0;
	private Dialog mDialog;
	/**
	 * Expected return time in epoch milliseconds, or 0 when no future time is set; the time dialog
	 * opens on it, and updateTimeView keeps it in step with the stored setting.
	 */
	private long mTime = 0l;

	/**
	 * Only the start layout keeps its button here; setStopLayout clears it, so every later enable
	 * step skips it.
	 */
	private Button mButton;

	/**
	 * These two flags and the inherited contact state must all be true, with location allowed,
	 * before the start button is enabled.
	 */
	private boolean mAddressState = false;
	private boolean mTimeState = false;

	/**
	 * Records which layout was built in onCreateView, so the observer and onResume only react when
	 * the stop layout is showing.
	 */
	private boolean mIsTurnOn = false;

	// Leaves the screen when the return checker is switched off elsewhere
	protected ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Going back is needed only if the stop layout is up and the setting is now 0; with
			// the start layout up, a switch-off changes nothing on screen.
			if (mIsTurnOn && !isTurnOn()) {
				backFragment();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(mContext.getString(R.string.title_return_checker));
		
		// Changes made while paused are not observed, because the observer is unregistered in
		// onPause, so the state is checked again here.
		if (mIsTurnOn && !isTurnOn()) {
			backFragment();
		}

		getContentResolver().registerContentObserver(Settings.Secure
				.getUriFor("safety_return_checker_enable"),
				false, mObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mContentContainer = container;

		// The layout is chosen once from the setting at creation; later changes only lead to
		// backFragment, not to a rebuild.
		mIsTurnOn = isTurnOn();
		return mIsTurnOn ? setStopLayout() : setStartLayout();
	}

	public View setStartLayout() {
		XmlResourceParser layout = mContext.getResources().getLayout(
				R.layout.fragment_returnchecker);
		mRootView = mInflater.inflate(layout, mContentContainer, false);
		// The parser from getLayout is closed as soon as inflation finishes.
		layout.close();

		RelativeLayout destinationLayout = (RelativeLayout) mRootView
				.findViewById(R.id.layout_destination);
		destinationLayout.setOnClickListener(this);

		RelativeLayout intervalLayout = (RelativeLayout) mRootView
				.findViewById(R.id.layout_interval);
		intervalLayout.setOnClickListener(this);

		RelativeLayout contactLayout = (RelativeLayout) mRootView
				.findViewById(R.id.layout_contact);
		contactLayout.setOnClickListener(this);

		mButton = (Button) mRootView.findViewById(R.id.button_start);
		mButton.setText(mContext.getString(R.string.button_start));
		mButton.setBackground(mContext.getResources().getDrawable(
				R.drawable.button_bg_dark));
		mButton.setTextColor(mContext.getResources().getColorStateList(
				R.color.button_text_color));
		mButton.setOnClickListener(this);
		// Runs after mButton is assigned, so setDefaultText first disables the button and its
		// background task can enable it later.
		setDefaultText(false);

		return mRootView;
	}

	public View setStopLayout() {
		// Cleared before setDefaultText runs, so the enable steps there and in updateTimeView find
		// no button.
		mButton = null;
		XmlResourceParser layout = mContext.getResources().getLayout(
				R.layout.fragment_returnchecker_on);
		mRootView = mInflater.inflate(layout, mContentContainer, false);
		layout.close();

		setDefaultText(true);

		Button button = (Button) mRootView
				.findViewById(R.id.button_stop);
		button.setText(mContext.getString(R.string.button_stop));
		button.setBackground(mContext.getResources().getDrawable(
				R.drawable.button_bg_dark));
		button.setTextColor(mContext.getResources().getColorStateList(
				R.color.button_text_color));
		button.setOnClickListener(this);

		return mRootView;
	}

	@Override
	protected boolean isTurnOn() {
		return Settings.Secure.getInt(getContentResolver(),
				"safety_return_checker_enable", 0) == 1;
	}

	protected void setDefaultText(boolean isTurnOn) {
		TextView titleDestination = (TextView) mRootView
				.findViewById(R.id.title_destination);
		titleDestination.setText(mContext
				.getString(R.string.title_return_destination));

		TextView summaryDestination = (TextView) mRootView
				.findViewById(R.id.summary_destination);
		String address = Settings.Secure.getString(
				mContext.getContentResolver(),
				"safety_return_checker_address");
		// A null or empty address counts as not set and shows the default summary.
		if (address != null && !address.equals("")) {
			mAddressState = true;
			summaryDestination.setText(address);
		} else {
			mAddressState = false;
			summaryDestination
					.setText(mContext.getString(R.string.summary_default));
		}

		TextView titleReturnTime = (TextView) mRootView
				.findViewById(R.id.title_return_time);
		titleReturnTime.setText(mContext
				.getString(R.string.title_return_expected_time));

		mSummaryTime = (TextView) mRootView
				.findViewById(R.id.summary_return_time);
		mSummaryTime.setText(mContext.getString(R.string.summary_default));
		mTime = Settings.Secure.getLong(getContentResolver(),
				"safety_return_checker_time", 0l);
		// A stored time that is not in the future is dropped, e.g. a saved 18:00 read at 19:00
		// becomes 0 and shows the default text.
		if (mTime <= System.currentTimeMillis()) {
			mTimeState = false;
			mTime = 0l;
		}
		updateTimeView(mTime);

		// The button starts disabled until the contact task finishes and checks all four
		// conditions.
		if (mButton != null) {
			mButton.setEnabled(false);
		}

		TextView titleContacts = (TextView) mRootView
				.findViewById(android.R.id.title);
		titleContacts
				.setText(mContext.getString(R.string.title_contacts));

		TextView introText = (TextView) mRootView.findViewById(R.id.text_intro);
		introText.setText(mContext
				.getString(R.string.text_description_return_checker));

		// The stop layout builds one row per contact; the start layout only shows a one-line
		// contacts summary.
		if (isTurnOn) {
			mTurnOnTask = new AsyncTask<Void, Void, ArrayList<PeopleProfile>>() {
				private LinearLayout mLinearLayout;
				private XmlResourceParser mLayout;
				private LinearLayout mTempView;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Runs on the UI thread before loading: a single row reading "loading" is
					// added as a placeholder.
					mLinearLayout = (LinearLayout) mRootView
							.findViewById(R.id.layout_contact);
					mLayout = mContext.getResources().getLayout(
							R.layout.layout_contact_line);
					mTempView = (LinearLayout) mInflater.inflate(mLayout, null,
							false);
					mLayout.close();
					TextView nameView = (TextView) mTempView
							.findViewById(R.id.name);
					nameView.setText(mContext.getString(R.string.text_loading));
					mLinearLayout.addView(mTempView);
				}

				@Override
				protected ArrayList<PeopleProfile> doInBackground(Void... params) {
					ContactsHelper contactsHelper = new ContactsHelper(mContext);
					return contactsHelper.makeSummaryContacts();
				}

				@Override
				protected void onPostExecute(ArrayList<PeopleProfile> list) {
					// With a null list the placeholder row stays; otherwise it is replaced by one
					// inflated row per profile, in list order.
					if (list != null) {
						if (mTempView != null) {
							mLinearLayout.removeView(mTempView);
						}
						for (int i = 0; i < list.size(); i++) {
							mLayout = mContext.getResources().getLayout(
									R.layout.layout_contact_line);
							LinearLayout itemView = (LinearLayout) mInflater
									.inflate(mLayout, null, false);
							mLayout.close();
							PeopleProfile profile = list.get(i);

							TextView nameView = (TextView) itemView
									.findViewById(R.id.name);
							nameView.setText(profile.getName());

							TextView numberView = (TextView) itemView
									.findViewById(R.id.number);
							numberView.setText(profile.getNumber());

							// Only the first profile's row shows the star icon.
							if (i == 0) {
								ImageView imageView = (ImageView) itemView
										.findViewById(R.id.image);
								imageView.setVisibility(View.VISIBLE);
								imageView.setImageDrawable(mContext
										.getResources().getDrawable(
												R.drawable.btn_star_small_nor));
							}
							mLinearLayout.addView(itemView);
						}
					}
				}
			}.execute();
		} else {
			// The summary shows the loading text until makeSummaryContacts returns.
			mSummaryContacts = (TextView) mRootView
					.findViewById(android.R.id.summary);
			mSummaryContacts.setText(mContext
					.getString(R.string.text_loading));

			mTurnOffTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return makeSummaryContacts(false);
				}

				@Override
				protected void onPostExecute(String result) {
					// A null result leaves the loading text and the button as they are.
					if (result != null) {
						mSummaryContacts.setText(result);
						if(mButton != null){
							mButton.setEnabled(mAddressState && mTimeState
									&& mContactState && isLocationProviderAllowed());
						}
					}
				}
			}.execute();
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_destination: {
			startFragment(new DestinationFragment());
		}
			break;
		case R.id.layout_interval: {
			showDialog(ID_TIME_POPUP);
		}
			break;

		case R.id.layout_contact: {
			startFragment(new ContactsFragment());
		}
			break;

		case R.id.button_start: {
			// Writing 1 here is what the stop layout and the observer later test; the screen then
			// closes.
			Settings.Secure.putInt(getContentResolver(),
					"safety_return_checker_enable", 1);
			Toast.makeText(getActivity(),
					mContext.getString(R.string.toast_start_return_checker),
					Toast.LENGTH_SHORT).show();

			finishFragment();
		}
			break;
		case R.id.button_stop: {
			Settings.Secure.putInt(getContentResolver(),
					"safety_return_checker_enable", 0);
			Toast.makeText(
					getActivity(),
					mContext.getString(R.string.toast_message_turnoff_return_checker),
					Toast.LENGTH_SHORT).show();
			finishFragment();
		}
			break;
		}
	}

	public Dialog onCreateDialog(int id) {
		// Any dialog already open is dismissed before a new one is built, so only one time picker
		// is shown.
		if (mDialog != null) {
			mDialog.dismiss();
		}

		switch (id) {
		case ID_TIME_POPUP: {
			SkyWheelTimePickerDialog.OnTimeSetListener listener = new SkyWheelTimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(SkyWheelTimePicker view, int hourOfDay,
						int minute) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());

					int nowHour = c.get(Calendar.HOUR_OF_DAY);
					int nowMinute = c.get(Calendar.MINUTE);

					// A time not later than now means tomorrow
					c = Calendar.getInstance();
					// A chosen time earlier than or equal to now, to the minute, rolls to
					// tomorrow: at 14:30, picking 14:30 or 09:00 gives tomorrow, picking 14:31
					// gives today.
					if (hourOfDay < nowHour
							|| (hourOfDay == nowHour && minute <= nowMinute)) {
						c.add(Calendar.DAY_OF_YEAR, 1);
					}

					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);
					// Seconds and milliseconds are zeroed so the stored time lands exactly on the
					// chosen minute.
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);

					updateTimeView(c.getTimeInMillis());
				}
			};

			// The picker opens on the saved time if there is one, otherwise on the current time.
			Calendar c = Calendar.getInstance();
			if (mTime != 0) {
				c.setTimeInMillis(mTime);
			}

			mDialog = new SkyWheelTimePickerDialog(getActivity(), listener,
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
		}
			break;
		}
		return mDialog;
	}

	private void updateTimeView(long time) {
		mTimeState = true;
		mTime = time;
		// Time 0 only resets the flag and text; it does not write to the settings.
		if (time == 0) {
			mTimeState = false;
			mSummaryTime.setText(mContext.getString(R.string.summary_default));
		} else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);

			String ampm = c.getDisplayName(Calendar.AM_PM, Calendar.SHORT,
					Locale.getDefault());

			// HOUR gives 0 to 11, so noon and midnight come out as "00" and are shown as 12: 00:05
			// becomes 12:05 AM and 12:30 becomes 12:30 PM.
			String hours = String.format(Locale.getDefault(), "%02d",
					c.get(Calendar.HOUR));
			if (c.get(Calendar.HOUR_OF_DAY) % 12 == 0) {
				if (hours.equals("00"))
					hours = "12";
			}

			String minutes = String.format(Locale.getDefault(), "%02d",
					c.get(Calendar.MINUTE));

			// Korean puts the AM/PM marker before the time; every other language puts it after.
			boolean isKorean = Locale.getDefault().getLanguage()
					.equals(Locale.KOREAN.getLanguage());

			if (isKorean) {
				mSummaryTime.setText(ampm + " " + hours + ":" + minutes);
			} else {
				mSummaryTime.setText(hours + ":" + minutes + " " + ampm);
			}

			try {
				// Each nonzero time, including one reloaded in setDefaultText, is written back to
				// the setting.
				Settings.Secure.putLong(mContext.getContentResolver(),
						"safety_return_checker_time", mTime);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			if(mButton != null){
				mButton.setEnabled(mAddressState && mTimeState && mContactState && isLocationProviderAllowed());
			}
		}
	}

	@Override
	protected void onLocationStateChangedToggle() {}

	@Override
	protected void onLocationStateChangedBackFragment() {
		// Location access is one of the start conditions, so losing it leaves this screen.
		if (!isLocationProviderAllowed()) {
			backFragment();
		}
	}


}
