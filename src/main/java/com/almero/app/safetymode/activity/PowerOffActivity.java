/*
 * Shows a yes/no dialog that can't be dismissed by back or outside taps, asking whether to keep
 * one of two safety features on, and writes the answer to a secure system setting before
 * finishing. The feature is chosen by an int extra that onCreate reads into mType. Both button
 * listeners read mType again, so the message shown and the setting changed always match. "Yes"
 * sets the matching enable flag to 1, and the location sender also gets a sender-time broadcast
 * first. "No" sets the flag to 0 and shows a toast.
 */
package com.almero.app.safetymode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Toast;

import com.almero.app.safetymode.R;

public class PowerOffActivity extends Activity {

	/**
	 * Values of the int extra stored under Intent.EXTRA_INTENT; any other value leaves the dialog
	 * without a message and makes both buttons only finish.
	 */
	private static final int RETURN_CHECKER_ACTIVATED = 0;
	private static final int LOCATION_SENDER_ACTIVATED = 1;
	private static final String SETTINGS_RETURN_CHECKER_ENABLE = "safety_return_checker_enable";
	private static final String SETTINGS_LOCATION_SENDER_ENABLE = "safety_location_sender_enable";
	private static final String INTENT_ACTION_SENDER_TIME = "com.almero.app.safetymode.intent.action.sender_time";

	private AlertDialog mDialog;
	private int mType =0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();     
        // A missing extra defaults to the return checker case.
        mType=intent.getIntExtra(Intent.EXTRA_INTENT, RETURN_CHECKER_ACTIVATED);
	    showPowerOffDialog(mDialog);
    }
    
    @Override
    protected void onResume() {
        super.onResume();	

        // onCreate already stores the new dialog in mDialog, so this builds one only if none
        // exists, and resuming never stacks a second dialog.
        if (mDialog == null) {
            showPowerOffDialog(mDialog);
        }
       
    }
    
    @Override
    protected void onDestroy() {
    	// Dismissing before destruction avoids a leaked-window error for a dialog that is still
    	// showing.
    	if (mDialog != null) {
    		mDialog.dismiss();
    	}
    	
    	super.onDestroy();
    	
    	mDialog = null;    	
    }

    
    /**
     * Dismisses any previous dialog, builds a new one for the current mType and stores it in
     * mDialog, replacing the old reference.
     */
    private void showPowerOffDialog(AlertDialog dialog) {
    	if (dialog != null) {
    		dialog.dismiss();
    	}


    	AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	builder.setTitle(getString(R.string.app_name));
    	switch(mType){
    	case RETURN_CHECKER_ACTIVATED:	    		
    		builder.setMessage(getString(R.string.popup_message_poweroff_return_checker));
    		break;	
    	case LOCATION_SENDER_ACTIVATED:
    		builder.setMessage(getString(R.string.popup_message_poweroff_location_sender));
    		break;
    	}
    	builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			
	    			ContextThemeWrapper pContext = new ContextThemeWrapper(getApplicationContext(), 16974597);
					switch(mType){
					case RETURN_CHECKER_ACTIVATED:	    		
						// Settings.Secure writes need a system-level permission; without it putInt
						// throws a SecurityException.
						Settings.Secure.putInt(getContentResolver(), SETTINGS_RETURN_CHECKER_ENABLE, 0);
			    		Toast.makeText(pContext, getString(R.string.toast_message_turnoff_return_checker), Toast.LENGTH_SHORT).show();	
						break;	
					case LOCATION_SENDER_ACTIVATED:
						Settings.Secure.putInt(getContentResolver(), SETTINGS_LOCATION_SENDER_ENABLE, 0);
						Toast.makeText(pContext, getString(R.string.toast_message_turnoff_location_sender), Toast.LENGTH_SHORT).show();	
						break;
					}
	    			
	    			finish();
    		}
    		});
    	builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		
		    		switch(mType){
					case RETURN_CHECKER_ACTIVATED:	 		
						Settings.Secure.putInt(getContentResolver(), SETTINGS_RETURN_CHECKER_ENABLE, 1);				
						break;	
					case LOCATION_SENDER_ACTIVATED:
						// The broadcast goes out before the enable flag is written.
						sendBroadcast(new Intent(INTENT_ACTION_SENDER_TIME));	
						
						Settings.Secure.putInt(getContentResolver(), SETTINGS_LOCATION_SENDER_ENABLE, 1);
			    		break;
					}
					finish();
    		}
    		});

    	// Back key and outside taps cannot dismiss the dialog, so the user has to pick an answer.
    	builder.setCancelable(false);
    	mDialog = builder.create();
    	mDialog.show();
    	// If the dialog is cancelled anyway, the activity finishes rather than staying as an empty
    	// window.
    	mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			dialog.dismiss();
    			finish();
    		}
    		});
    }
}
