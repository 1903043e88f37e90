/*
 * Keeps a list of safety-mode contacts in the SafetyModeProvider contacts table, one of which is
 * the emergency number held in the secure setting "safetylock_phonenum". On each resume a
 * background task refreshes the stored names, or seeds an empty table with the emergency number,
 * and reloads mCursor. refreshActionBar then sets up the action bar button, enables the add button
 * and binds the list. New contacts come from a recipient picker: the picked numbers are checked
 * against the stored ones, given names by one of two AsyncTasks, and written by insertQuery, which
 * reloads the list the same way. Tapping a row, or pressing center or enter on it, makes that
 * row's number the emergency number.
 */
package com.almero.app.safetymode;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.safetymode.contentprovider.SafetyModeProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Listens for clicks on the add button, list rows and the action bar button, for long clicks on
 * the action bar button, and for keys on the list.
 */
public class ContactsFragment extends AbstractSelectFragment implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener{
    public static final String TAG = "ContactsFragment";
    /**
     * Cap on stored contacts. Once the table holds this many rows the add button is disabled and
     * the picker's maxCount falls to zero.
     */
    private static final int MAX_MMS_PEOPLE = 20;
    private View mRootView;
    private ContactsCursorAdapter mDefaultCursorAdapter;
    private LayoutInflater mInflater;
    private Button mButtonAddContacts;
    private String mEmergencyNumber;
    /**
     * Holds only the most recent reload task; onDestroyView cancels it so the background loop
     * stops at its next row.
     */
    private AsyncTask<Void, Void, Boolean> mAsyncTask;
    private ListView mListView;
    /**
     * Adapter columns bound in order: name goes to text1 and number to text2, and onClick later
     * reads the number back from text2.
     */
    private String[]  defaultFrom = new String[] { "name", "number" };
    private int[] defaultTo = new int[] { android.R.id.text1, android.R.id.text2 } ;

    /**
     * Request code for the recipient picker, whose result holds ContentValues or a plain number
     * list.
     */
    private static final int REQUEST_CONTACTS = 11;
    /**
     * Request code for the fallback ACTION_PICK picker, whose result holds contact IDs.
     */
    private static final int REQUEST_ACTION_PICK = 12;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
                  
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Inflate the layout for this fragment
        mInflater = inflater;
        XmlResourceParser parser = mContext.getResources().getLayout(R.layout.fragment_contacts);
        mRootView = mInflater.inflate(parser, container, false);
        // The parser is closed once inflation has consumed it.
        parser.close();
        TextView introText = (TextView) mRootView.findViewById(R.id.text_intro);
        introText.setText(mContext.getText(R.string.text_description_contacts));
        
        mButtonAddContacts = (Button) mRootView.findViewById(R.id.button_add_contacts);
        mButtonAddContacts.setText(mContext.getString(R.string.button_add));
        mButtonAddContacts.setBackground(mContext.getResources().getDrawable(R.drawable.button_bg_dark));
        mButtonAddContacts.setTextColor(mContext.getResources().getColorStateList(R.color.button_text_color));
        mButtonAddContacts.setOnClickListener(this); 
        // Stays disabled until refreshActionBar knows how many rows are stored.
        mButtonAddContacts.setEnabled(false);
                
        return mRootView;
    }

    /**
     * Set when a picker is launched so the onResume that follows the return skips the reload; when
     * a result is stored, insertQuery runs the reload itself.
     */
    private boolean mStartedActivity = false;

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume. A missing setting becomes an empty string so the equals
        // checks later on cannot hit null.
        mEmergencyNumber = Settings.Secure.getString(getContentResolver(), "safetylock_phonenum");
        if(mEmergencyNumber == null)
        {
            mEmergencyNumber = "";
        }
        getActivity().setTitle(mContext.getString(R.string.title_contacts));
        Log.e(TAG, "Resume - "+getActivity().getTitle());
        
        if(! mStartedActivity ){
            setAdapterAsynchronously();
        }

        // Cleared after the check, so only the first resume after a launch is skipped.
        mStartedActivity = false;
    
    }   
        
    /**
     * Runs the table refresh off the UI thread and stores a fresh cursor in mCursor;
     * refreshActionBar runs on the UI thread only when the background step returns true.
     */
    protected void setAdapterAsynchronously(){
        Log.e(TAG, "setAdapterAsynchronously");
        mAsyncTask  = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // With no context nothing is queried, and returning false keeps onPostExecute from
                // touching the action bar.
                if(mContext == null) return false;
                
                ContentResolver resolver = mContext.getContentResolver();
                
                Cursor cursor = resolver.query(SafetyModeProvider.CONTENT_URI_CONTACTS
                        , SafetyModeProvider.ALL_PROJECTION_CONTACTS
                        , null
                        , null
                        , null);
                
                // Empty or unavailable table: it is seeded with the current emergency number, but
                // only when one is set, so an empty setting leaves the list empty.
                if(cursor == null || cursor.getCount() == 0)
                {
                    if(!mEmergencyNumber.equals("") )
                    {
                        PeopleProfile profile = ContactsHelper.makeProfileWithNumber(getContentResolver(), mEmergencyNumber);
                  
                        ContentValues contentValues = new ContentValues();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        contentValues.put("timestamp", dateFormat.format(new Date()));
                        contentValues.put("name", profile.getName());
                        contentValues.put("number", profile.getNumber());
                        resolver.insert(SafetyModeProvider.CONTENT_URI_CONTACTS, contentValues);
                    }
                }
                else
                {
                    // Each stored row gets its name looked up again from the number, so renamed
                    // contacts show their current name.
                    while(cursor.moveToNext()) 
                    {
                        String phoneNumber = cursor.getString(cursor.getColumnIndex("number") );
                        String name = ContactsHelper.getNameFromProvider(resolver, phoneNumber);
                        // The name starts as the number and is replaced only when ContactsHelper
                        // returns a non-empty name.
                        PeopleProfile profile = new PeopleProfile( phoneNumber,phoneNumber);
                        if(name != null && !name.equals("")){
                            profile.setName(name);
                        }
                        ContentValues contentValues = new ContentValues();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        contentValues.put("timestamp", dateFormat.format(new Date()));
                        contentValues.put("name", profile.getName());
                        contentValues.put("number", profile.getNumber());
                        // Rows are matched by their stored number, so every row carrying that
                        // number gets the same name and a new timestamp.
                        resolver.update(SafetyModeProvider.CONTENT_URI_CONTACTS, contentValues, "number=?", 
                                                            new String[]{phoneNumber});

                        // Cancellation is checked after each row; the cursor is closed before the
                        // early return.
                        if(isCancelled()) { cursor.close(); return false; }
                    }

                }
                if(cursor != null) cursor.close();
                // A fresh query is needed because the rows were just inserted or updated. This
                // cursor becomes the list's data and the count used for the 20-contact cap.
                mCursor = resolver.query(SafetyModeProvider.CONTENT_URI_CONTACTS
                        , SafetyModeProvider.ALL_PROJECTION_CONTACTS
                        , null
                        , null
                        , null);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A false result, from a missing context or a cancelled task, leaves the action
                // bar and list untouched.
                if(result == true)
                {
                    refreshActionBar();
                }
            }
            
        }.execute();

    }
    
    /**
     * Must run on the UI thread after mCursor has been loaded. It installs the custom action bar
     * button, sets the add button's enabled state and rebuilds the list adapter.
     */
    protected void refreshActionBar(){
        
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);        
        TextView introText = (TextView) mRootView.findViewById(R.id.text_intro);
        introText.setVisibility(View.VISIBLE);
        
        // Custom Actionbar
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new button is inflated on every call; it becomes the action bar's custom view and
        // takes this fragment's click and long-click listeners.
        ImageButton buttonActionBar = (ImageButton) inflater.inflate(R.layout.actionbar_default_layout, null);
        buttonActionBar.setOnClickListener(this);
        buttonActionBar.setFocusable(true);
        

        int actionBarPadding = getResources().getDimensionPixelSize(R.dimen.action_bar_switch_padding) ;
        buttonActionBar.setPadding(actionBarPadding, 0, actionBarPadding, 0);
      
        
        // Mask and value are both DISPLAY_SHOW_CUSTOM, so only that flag is turned on and the
        // title and home flags set above stay as they are.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        
        actionBar.setCustomView(buttonActionBar, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT)) ;//end actionbar

        
        // The button that leads to the multi-select screen is shown only when at least one contact
        // is stored.
        if(mCursor!= null && mCursor.getCount() > 0)
        {
            buttonActionBar.setVisibility(View.VISIBLE);
        }
        else{
            buttonActionBar.setVisibility(View.GONE);
        }
        
        if(mCursor != null)
        {
            // Free slots left, e.g. 17 rows give 3 and the button stays enabled, while 20 rows
            // give 0 and it is disabled.
            int remainCount = MAX_MMS_PEOPLE - mCursor.getCount();
            if(remainCount <= 0)
            {
                mButtonAddContacts.setEnabled(false);
            }
            else{
                mButtonAddContacts.setEnabled(true);
            }
        }
        else{
            // With no cursor the count is unknown and adding stays allowed.
            mButtonAddContacts.setEnabled(true);
        }
        
        buttonActionBar.setOnClickListener(this);
        buttonActionBar.setOnLongClickListener(this);
        setDefaultListAdapter();

    }

    /**
     * Queries every row of the contacts table with no selection or sort order; the editable flag
     * does not change the query.
     */
    private Cursor getCursorFromProvider(boolean editable){
        return mContext.getContentResolver().query(SafetyModeProvider.CONTENT_URI_CONTACTS
                , SafetyModeProvider.ALL_PROJECTION_CONTACTS
                , null
                , null
                , null);
    }
    
    /**
     * Builds a new adapter over the current mCursor and makes it the list's adapter, so it depends
     * on the reload having set mCursor first.
     */
    private void setDefaultListAdapter() 
    {
        mListView = (ListView) mRootView.findViewById(R.id.list_contacts);
        mListView.setDivider(mContext.getResources().getDrawable(R.drawable.pt_list_divider_holo_light));
        
        // The list's previous cursor is closed once a fresh one replaces it.
        if(mDefaultCursorAdapter != null && mDefaultCursorAdapter.getCursor() != mCursor) {
            mDefaultCursorAdapter.changeCursor(null);
        }
        mDefaultCursorAdapter = new ContactsCursorAdapter(mContext
                , R.layout.custom_single_choice_default_contact
                , mCursor
                , defaultFrom
                , defaultTo
                , Integer.MIN_VALUE);
        // The adapter is given the current emergency number along with its rows.
        mDefaultCursorAdapter.setEmergencyNumber(mEmergencyNumber);
        mDefaultCursorAdapter.setOnClickListener(this);
        // Single choice mode; the row handlers below then store the chosen number as the emergency
        // number.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        mListView.setAdapter(mDefaultCursorAdapter);
        mListView.setOnKeyListener(this);
        mListView.requestFocus();

    }

    @Override
    public void onClick(View v) {
        
        // Dispatches on view ID, since one listener serves the action bar button, the list rows
        // and the add button.
        switch (v.getId()) {
        // custom actionbar arrow button event
        case R.id.button_mode_change:
            // The action bar button switches to the multi-select screen.
            startFragment(new ContactsMultiSelectFragment());
            break;
        case R.id.layout_list_item:
            TextView numberTV = (TextView) v.findViewById(android.R.id.text2);
            String number =  (String)numberTV.getText();
            // A notice is shown only when the tapped number differs from the current emergency
            // number; the setting is written again either way.
            if(!number.equals(mEmergencyNumber))
            {
                Toast.makeText(getActivity(), mContext.getString(R.string.toast_change_emergency_number),Toast.LENGTH_SHORT).show();
            }
            emergencyUpdate(number, true);
            break;
        case R.id.button_add_contacts:
            Intent intent = new Intent("com.almero.app.contacts.action.SELECT_RECIPIENT");
            // Secret contacts are offered to the picker only when the system property
            // persist.vega.secretmode equals 1.
            boolean viewSecret = SystemProperties.getInt("persist.vega.secretmode", 0) == 1;  
            startRecipientActivity(intent, viewSecret);
            break;

        default:
            break;
        }
    }

    //MULTI SELECT   
    private void startRecipientActivity(Intent intent, boolean viewSecret) {
        // Builds a multi-check request for phone rows and limits the number of picks to the free
        // slots.
        intent = new Intent("com.almero.app.contacts.action.SELECT_RECIPIENT");
        intent.putExtra("multicheck", true);
        intent.setType("vnd.android.cursor.dir/phone_v2");
        if(viewSecret){
            intent.putExtra("viewSecretContacts", true);    
        }        

        // Free slots, e.g. 14 stored rows leave maxCount 6; with no cursor the full 20 is allowed.
        int count = MAX_MMS_PEOPLE;
        if(mCursor != null)
        {
            count -= mCursor.getCount();
        }

        intent.putExtra("maxCount", count);        
        try{     
            // Set before launching so the resume that follows the picker skips its reload.
            mStartedActivity = true;            
            
            // With no free slots only a notice is shown and no picker opens.
            if(count <= 0){
                Toast.makeText(mContext, mContext.getString(R.string.toast_full_contacts), Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(intent, REQUEST_CONTACTS);
            }
        }catch(ActivityNotFoundException ex){
            ex.printStackTrace();
            // When the recipient picker is missing, a contacts ACTION_PICK with the same
            // multi-check and cap is used instead, and it answers with contact IDs.
            intent = new Intent(Intent.ACTION_PICK);
            intent.addCategory("almero.intent.category.CONTACTS");
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra("multicheck", true);
            if(mCursor!= null && mCursor.getCount() > 0)
            {
                intent.putExtra("maxCount", MAX_MMS_PEOPLE - mCursor.getCount() );
            }
            else{
                intent.putExtra("maxCount", MAX_MMS_PEOPLE);
            }

            startActivityForResult(intent, REQUEST_ACTION_PICK);
        }
        
    }    
    /**
     * Makes the number in the adapter row at position the emergency number, saves it to the secure
     * setting and redraws the list.
     */
    public void emergencyUpdate(int position){
        Cursor cursor  = (Cursor)mDefaultCursorAdapter.getItem(position);
        mEmergencyNumber = cursor.getString(cursor.getColumnIndex("number"));
        Settings.Secure.putString(getContentResolver(), "safetylock_phonenum", mEmergencyNumber);
        if(mDefaultCursorAdapter == null){
            setDefaultListAdapter();
        }
        mDefaultCursorAdapter.setEmergencyNumber(mEmergencyNumber);
        mDefaultCursorAdapter.notifyDataSetChanged();  
        if(cursor != null) cursor.close();
    }
    /**
     * Saves number as the emergency number in the secure setting. When update is true the list is
     * redrawn too, with an adapter built first if none exists yet.
     */
    public void emergencyUpdate(String number, boolean update){
        mEmergencyNumber = number;
        Settings.Secure.putString(getContentResolver(), "safetylock_phonenum", mEmergencyNumber);
        if(update) 
        {
            if(mDefaultCursorAdapter == null){
                setDefaultListAdapter();
            }
            mDefaultCursorAdapter.setEmergencyNumber(mEmergencyNumber);
            mDefaultCursorAdapter.notifyDataSetChanged();
        }
        
    }    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each picker result goes to its own parser. Only the presence of data is checked, not
        // resultCode.
        if(requestCode == REQUEST_CONTACTS)
        {
            if(data != null)
            {
                parsingContentValueResult(data);
            }
        }
        else if(requestCode == REQUEST_ACTION_PICK)
        {
           
            if(data != null)
            {
                parsingIntegerResult(data ); 

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        
    }     
    
    /**
     * Collects the stored numbers for duplicate checks, then lets SearchContactByIdsProviderTask
     * turn the picked contact IDs into profiles and insert them.
     */
    public void parsingIntegerResult(Intent data){
        @SuppressWarnings("unused")
        LinkedHashSet<String> tempSet = new LinkedHashSet<String>();
        
        // Without a loaded cursor the adapter's cursor is used, or else a new provider query.
        if(mCursor!= null)
            tempSet = getSetFromCursor();
        else
        {
            if(mDefaultCursorAdapter != null)
            {
                mCursor = mDefaultCursorAdapter.getCursor();
            }
            else
            {
                mCursor = getCursorFromProvider(false);
            }
            tempSet = getSetFromCursor();
        }
        SearchContactByIdsProviderTask task  = new SearchContactByIdsProviderTask(tempSet);
        // The fallback picker returns contact IDs under "pickedItems"; with none picked nothing is
        // inserted.
        ArrayList<Integer> ids = data.getIntegerArrayListExtra("pickedItems");
        if(ids == null || ids.size() == 0)
        {
            return;
        }
        task.execute(ids.toArray(new Integer[ids.size()]));
        
    }
    /**
     * Turns the recipient picker's result into new rows. Numbers are normalized with
     * trimPhoneNumber and checked against the stored ones, empty numbers are dropped and each
     * duplicate triggers a notice.
     */
    public void parsingContentValueResult(Intent data){
        ArrayList<ContentValues> values = data.getParcelableArrayListExtra("pickedItems");
        ArrayList<PeopleProfile> list = new ArrayList<PeopleProfile>();
        LinkedHashSet<String> tempSet = new LinkedHashSet<String>();
        // Without a loaded cursor the adapter's cursor is used, or else a new provider query.
        if(mCursor == null)
        {
            if(mDefaultCursorAdapter != null)
            {
                mCursor = mDefaultCursorAdapter.getCursor();
            }
            else
            {
                mCursor = getCursorFromProvider(true);
            }
        }

        // The stored numbers, normalized like the picked ones so both sides compare in the same
        // format.
        tempSet = getSetFromCursor();
        
        // No ContentValues means the picker sent bare numbers under "number_list"; those still
        // need names, which refreshContacts looks up.
        if(values == null)
        {
            ArrayList<String> numbers = data.getStringArrayListExtra("number_list");
            ArrayList<String> lists = new ArrayList<String>();
            for(String number : numbers)
            {
                number = trimPhoneNumber(number);

                if(number.equals(""))
                {
                    //empty numbers are skipped
                }
                else
                {
                    // add returns false for a number already stored or picked earlier in this
                    // result, so picking the same number twice adds it once and shows one notice.
                    boolean isUnique = tempSet.add(number);
                    if(isUnique){
                        lists.add(number);
                    }else
                    {
                        //already exist
                        Toast.makeText(getActivity(), mContext.getString(R.string.toast_duplicated_contact, number), Toast.LENGTH_SHORT).show();

                    }
                        
                }
            }

            // Kept numbers go to the name lookup task, which inserts them once done.
            refreshContacts(lists);
            return;
        }
        else{
            for(ContentValues value :values)
            {   
                // Picker rows carry the number under "phone", while the table uses "number".
                String name = value.getAsString("name");
                String number = value.getAsString("phone");
                boolean isUnique = true;
                number = trimPhoneNumber(number);

                // An empty number after trimming is skipped without a notice.
                if(!number.equals("")){
                    isUnique = tempSet.add(number);

                    if(isUnique == false){
                        //error
                        Toast.makeText(getActivity(), mContext.getString(R.string.toast_duplicated_contact, number), Toast.LENGTH_SHORT).show();
                        continue;
                    }
                }
                else{
                    //error
                    continue;
                }

                PeopleProfile profile = new PeopleProfile(name, number);
                list.add(profile);
            }
        }
        
        // Only a non-empty list is passed on, as insertQuery reads its first element.
        if(list.isEmpty() == false){
            insertQuery(list);
        }


    }

    /**
     * Inserts each profile as a row with a timestamp, name and number. If no emergency number is
     * set, the first inserted number becomes it, and then the list is reloaded. list must not be
     * empty.
     */
    public void insertQuery(ArrayList<PeopleProfile> list ){
        for(PeopleProfile profile : list)
        {

            ContentValues contentValues = new ContentValues();
            // Timestamp pattern is year-month-day hour:minute:second in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            contentValues.put("timestamp", dateFormat.format(new Date()));
            contentValues.put("name", profile.getName());
            contentValues.put("number", profile.getNumber());
            mContext.getContentResolver().insert(SafetyModeProvider.CONTENT_URI_CONTACTS, contentValues) ;
          
          }
        // Falls back to the secure setting when no number is held yet; a missing setting counts as
        // empty.
        if(mEmergencyNumber ==null)
        {
            mEmergencyNumber = Settings.Secure.getString(getContentResolver(), "safetylock_phonenum");
            if(mEmergencyNumber == null)
            {
                mEmergencyNumber = "";
            }
        }

        // E.g. with no emergency number and numbers A and B picked, A becomes the emergency
        // number.
        if(mEmergencyNumber.equals("") )
        {
            emergencyUpdate( list.get(0).getNumber(), true) ;
        }
        
        // The reload also refreshes the add button's limit and the action bar button.
        setAdapterAsynchronously();
    }  
    
    /**
     * Returns the trimmed number of every row in mCursor, in cursor order, with duplicates merged.
     * mCursor must not be null, and its position is left after the last row.
     */
    public LinkedHashSet<String> getSetFromCursor()
    {
        LinkedHashSet<String> tempSet = new LinkedHashSet<String>();
        // moveToFirst returns false on an empty cursor, which leaves the set empty.
        boolean isMove = mCursor.moveToFirst();
        if(isMove) do{
            String number = mCursor.getString(mCursor.getColumnIndex("number"));
            number = trimPhoneNumber(number);
            tempSet.add(number);
        } while(mCursor.moveToNext());
        
        return tempSet;
    }
    
    /**
     * Starts an asynchronous name lookup for the given numbers; insertQuery runs on the UI thread
     * when it finishes.
     */
    public synchronized void refreshContacts(List<String > list){
        //SearchContactByNumbers-check user mobile contacts
        SearchContactByNumberProviderTask task = new SearchContactByNumberProviderTask();
        task.execute(list.toArray(new String[list.size()]));
    }
    
    /**
     * Normalizes a number for storage and comparison: null gives an empty string, every ";" and
     * "-" is removed, and the rest is formatted by PhoneNumberUtils.
     */
    public String trimPhoneNumber(String number)
    {
        if(number == null) return "";
        number = number.replace(";", "");
        number = number.replace("-", "");
        // Formatting puts stored, picked and looked-up numbers into the same form before they are
        // compared.
        number = PhoneNumberUtils.formatNumber(number);

        return number;
    }
    
    /**
     * Like trimPhoneNumber but with the PhoneNumberUtils formatting step left out.
     */
    public String getPureNumber(String number)
    {
        if(number == null) return "";
        number = number.replace(";", "");
        number = number.replace("-", "");

        return number;
    }    
    
    /**
     * Resolves picked contact IDs to one phone number each, drops numbers already in the
     * comparison set and inserts the rest.
     */
    protected class SearchContactByIdsProviderTask extends AsyncTask<Integer, Void, ArrayList<PeopleProfile>> {
        private LinkedHashSet<String> mCompareSet;

        public SearchContactByIdsProviderTask(LinkedHashSet<String>  compareSet)
        {
            // The set is changed while the task runs, so a number picked twice in one batch is
            // kept once.
            mCompareSet = compareSet; 
        }
        
        @Override
        protected ArrayList<PeopleProfile> doInBackground(Integer... params) {
            ArrayList<PeopleProfile> newContact = new ArrayList<PeopleProfile>();
            
            Cursor data = null;
            for(int id : params)
            {
                try{
                    String contactId= String.valueOf(id);
                    // Phone data rows belonging to this contact ID.
                    data = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[] {contactId}, null);
                    
                    // A failed query ends the loop, so the remaining IDs are not looked up.
                    if(data == null) break;
                    
                    String name = "";
                    String phoneNumber = ""; 
                    int nameIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int numberIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    // Only the contact's first phone row is used; other numbers of that contact
                    // are ignored.
                    if(data.moveToNext()){
                        name = data.getString(nameIdx);
                        phoneNumber = data.getString(numberIdx);
                        phoneNumber = trimPhoneNumber(phoneNumber);                            

                        boolean isUnique = mCompareSet.add(phoneNumber);
                        
                        if(isUnique == true){
                            PeopleProfile profile = new PeopleProfile(name, phoneNumber);
                            newContact.add(profile);
                        } else {
                            //duplicated number - toasts must be shown on the UI thread
                            final String duplicatedNumber = phoneNumber;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),mContext.getString(R.string.toast_duplicated_contact, duplicatedNumber), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                    
                } finally {
                    // Each ID's cursor is closed before the next query.
                    if(data != null) data.close();
                }
                
            }
            
            return newContact;
        }
        
        @Override 
        protected void onPostExecute(ArrayList<PeopleProfile> peopleProfiles)
        {
            super.onPostExecute(peopleProfiles);
            // An empty result means nothing new, so insertQuery is not called and its
            // first-element read stays valid.
            if(peopleProfiles.isEmpty() == false)
            {
                insertQuery(peopleProfiles);
            }
        }
        
    }

    /**
     * Gives each number the display name of a matching phone contact, or keeps the number itself
     * as the name.
     */
    protected class SearchContactByNumberProviderTask extends AsyncTask<String, Void, ArrayList<PeopleProfile>> {
        /**
         * Only the display name is read from the lookup result.
         */
        private String[] CONTACTS_PROJECTION = {
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };
        @Override
        protected ArrayList<PeopleProfile> doInBackground(String... params) {
            ArrayList<PeopleProfile> newContact = new ArrayList<PeopleProfile>();
            Cursor data = null;
            
            ContentResolver contentResolver = mContext.getContentResolver();
            String number = "";
            
            try
            {
                for (String phone : params) {
                    number = trimPhoneNumber(phone);
                    // The number is URI-encoded so characters such as "+" or spaces survive as one
                    // path segment.
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
                    // The cursor of the previous number is closed here, the last one in finally.
                    if (data != null) data.close();
                    data = contentResolver.query(uri, CONTACTS_PROJECTION, null, null, null);

                    // The name starts as the number, so an unknown number shows as itself.
                    PeopleProfile profile  = new PeopleProfile(number, number);
                    profile.setName(number);
                    
                    if (data != null && data.moveToNext()) {
                        
                        //use the contact's display name when the number is found
                        String name = data.getString(data.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        profile.setName(name);
                    }
                    
                    profile.setNumber(number);
                    
                    newContact.add(profile);
                }        
            } 
            finally{
                if(data != null) data.close();
            }

            return newContact;
        }

        @Override 
        protected void onPostExecute(ArrayList<PeopleProfile> peopleProfiles)
        {
            super.onPostExecute(peopleProfiles);
            // Inserts only when something was found, keeping insertQuery's first-element read
            // valid.
            if(peopleProfiles.isEmpty() == false)
            {
                insertQuery(peopleProfiles);
            }
        }
        
    }
    
    @Override
    public void onDestroyView() {
        // Cancelling stops the reload loop at its next row and keeps refreshActionBar from running
        // on a view that is gone.
        if(mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        ActionBar actionBar = getActivity().getActionBar();
        // The custom action bar button belongs to this screen and is removed so the next screen
        // does not show it.
        // From API 26 the next screen resumes before this view goes, so only this screen's own
        // button is removed.
        if (actionBar.getCustomView() != null && actionBar.getCustomView().getId() == R.id.button_mode_change) {
            actionBar.setCustomView(null);
        }
        // Home and title display are switched back on after the custom view is handled.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        super.onDestroyView();
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the action bar button only shows a hint toast; returning true keeps a
        // click from following.
        showCustomToast(mContext, (ImageButton)v, mContext.getString(R.string.toast_delete_mode));
        
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {        
        // Only ENTER is reported as consumed, so DPAD_CENTER still reaches the list's own
        // handling.
        boolean retval = false;
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ){
            // Acts on key release, so one press counts once.
            if(event.getAction() == KeyEvent.ACTION_UP )
            {
                int position = mListView.getSelectedItemPosition();
                    if(position != ListView.INVALID_POSITION){
                        // Without a loaded cursor one is taken from the adapter or, failing that,
                        // from a new query, and the list is rebuilt on it.
                        if(mCursor == null)
                        {
                            if(mDefaultCursorAdapter != null)
                            {
                                mCursor = mDefaultCursorAdapter.getCursor();
                            }
                            else{
                                if(mDefaultCursorAdapter != null)
                                {
                                    mCursor = mDefaultCursorAdapter.getCursor();                                    
                                }
                                else
                                {
                                    mCursor = getCursorFromProvider(true);
                                }
                                setDefaultListAdapter();
                            }
                        }
                        // The cursor is moved to the selected row, so the number read is the one
                        // the user picked.
                        if(mCursor!= null && !mCursor.isClosed()){
                            mCursor.moveToPosition(position);
                            String number  = mCursor.getString(mCursor.getColumnIndex("number"));
                            // A notice is shown only when the selected number differs from the
                            // current emergency number.
                            if(!number.equals(mEmergencyNumber))
                            {
                                Toast.makeText(getActivity(), mContext.getString(R.string.toast_change_emergency_number),Toast.LENGTH_SHORT).show();
                            }
                            emergencyUpdate(number, true);
                        }
                        if(keyCode == KeyEvent.KEYCODE_ENTER )
                        {
                            retval = true;                             
                        }
                    }
                
            }
        }
        return retval;
    }
  
}
