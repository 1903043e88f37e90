/*
 * Builds display profiles for the contacts stored in the safety-mode provider, with the number
 * held in the secure setting "safetylock_phonenum" placed first. Each stored number is resolved to
 * a display name through the phone-lookup filter URI. A "secret_account" query parameter is added
 * when the secret-mode system property is 1. A number with no matching contact uses the number
 * itself as the name. makeSummaryContacts drives the two static lookups, which can also be called
 * on their own.
 */
package com.almero.app.safetymode;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;

import com.almero.app.safetymode.contentprovider.SafetyModeProvider;

import java.util.ArrayList;

public class ContactsHelper {
	
	private static final String TAG = "ContactsHelper";
	public static final String CONTACT_DELIMITER = "|";
	private Context mContext;
	
	public ContactsHelper(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Returns null if getContentResolver throws NullPointerException. With no stored rows, the
	 * list holds only the emergency profile, or nothing when the setting is empty. With rows, the
	 * list is cleared at the end unless one row equals the emergency number.
	 */
	public ArrayList<PeopleProfile> makeSummaryContacts() {
				
		ArrayList<PeopleProfile> array = new ArrayList<PeopleProfile>();
		
		ContentResolver resolver = null;
		
		try {
			resolver = mContext.getContentResolver();
		} catch (NullPointerException e) {
			return null;
		}
		
		String emergencyNumber = Settings.Secure.getString(resolver, "safetylock_phonenum");
		// A missing setting becomes "" so the equals checks below work, and "" means no emergency
		// number.
		if(emergencyNumber == null) emergencyNumber = "";
		
		Cursor cursor = resolver.query(SafetyModeProvider.CONTENT_URI_CONTACTS, SafetyModeProvider.ALL_PROJECTION_CONTACTS, null, null, null);
		
		final int total = cursor.getCount();
				
		if(total == 0) {
			if(!emergencyNumber.equals("")) {
				array.add(makeProfileWithNumber(resolver, emergencyNumber));
			}
			
			if(cursor != null)
				cursor.close();
		} else {
			
			boolean isSameNumber = false;
			cursor.moveToFirst();
			
			do {
				String number = cursor.getString(cursor.getColumnIndex("number"));
				String name = getNameFromProvider(resolver, number);
				PeopleProfile contacts = new PeopleProfile(number, number);
				
				if((name != null) && (!name.equals(""))) {
					contacts = new PeopleProfile(name, number);
				}
				
				// The emergency row takes the head and the old head moves to the end. For rows A,
				// B, E, the list goes [A] then [A, B]; E removes A, giving [E, B], then appends A,
				// giving [E, B, A].
				if(number.equals(emergencyNumber)) {
					if(array.isEmpty()) {
						// if init, add emergency contacts;
						array.add(contacts);
					} else {
						// Insert Emergency contacts in head of list.
						PeopleProfile temp = array.get(0);
						array.remove(0);
						array.add(0, contacts);
						array.add(temp);
					}
					isSameNumber = true;
				} else {
						array.add(contacts);
				}
			} while(cursor.moveToNext());
			
			if(cursor != null)
				cursor.close();
			
			// Without the emergency number among the stored contacts the list is discarded.
			if(!isSameNumber) {
				array = new ArrayList<PeopleProfile>();
			}
		}
		return array;
	}
	
	/**
	 * Returns the first matching display name, or "" when the query returns no cursor or no rows.
	 * The finally block closes the cursor even on the early returns.
	 */
	public static String getNameFromProvider(ContentResolver resolver, String number) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		
		// In secret mode the lookup is extended with the "secret_account" parameter before the
		// query.
		boolean isSecretMode = SystemProperties.getInt("persist.vega.secretmode",0) == 1;
		if( isSecretMode ) {
			uri = uri.buildUpon().appendQueryParameter("secret_account", "2").build();
		}
		
		final String[] PHONES_PROJECTION = new String[] { PhoneLookup.DISPLAY_NAME};
		Cursor cur = null;
    	try {
			cur = resolver.query( uri,PHONES_PROJECTION, null, null, null);

			if (cur != null && cur.moveToFirst()) {
							
				return cur.getString(0);
			} else {
				return "";
			}
		} finally {
			if ( cur != null ) {
				cur.close();
			}
		}
	}
	
	/**
	 * Starts with the number as both name and number, and replaces the name only when a lookup row
	 * exists.
	 */
	public static PeopleProfile makeProfileWithNumber(ContentResolver resolver, String phoneNumber){
		
		final String[] CONTACTS_PROJECTION = new String[] {
			PhoneLookup.DISPLAY_NAME, PhoneLookup._ID
		};
		
		PeopleProfile people = new PeopleProfile(phoneNumber, phoneNumber);
		
		Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

		boolean isSecretMode = SystemProperties.getInt("persist.vega.secretmode",0) == 1;
		if( isSecretMode ) {
			contactUri = contactUri.buildUpon().appendQueryParameter("secret_account", "2").build();
		}
		
		Cursor cursor = resolver.query(contactUri, CONTACTS_PROJECTION, null, null, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				String retrievedName = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
				people.setName(retrievedName);
			}
			cursor.close();
		}
		
		return people;
	}	
}
