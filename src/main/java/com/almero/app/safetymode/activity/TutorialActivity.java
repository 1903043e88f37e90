/*
 * Shows a four-page help tutorial inside a dialog with Previous, Next and Close buttons. onResume
 * builds the AlertDialog.Builder once with a shared body layout. showTutorialPopup then creates
 * the dialog, hooks its buttons to this activity's onClick and swaps in the page for mPageIndex.
 * onClick moves the index and redraws the page, and the index survives recreation through
 * onSaveInstanceState. In landscape the dialog is widened to 614 dp.
 */
package com.almero.app.safetymode.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.safetymode.R;

public class TutorialActivity extends Activity implements View.OnClickListener{

	public static final String TAG =  TutorialActivity.class.getSimpleName();

	/**
	 * Created once per instance in onResume; null means the dialog has not been set up yet.
	 */
	private AlertDialog.Builder mBuilder = null;
	
	/**
	 * Container inside the dialog whose single child is replaced with the current page's view.
	 */
	private LinearLayout mBodyLayout;

	private int mPageIndex = 0;
	private static final String KEY_PAGE_INDEX = "KEY_INDEX";

	/**
	 * Ids given to the dialog buttons so onClick can tell them apart.
	 */
	private static final int ID_BUTTON_PREV = 11;
	private static final int ID_BUTTON_NEXT = 12;
	private static final int ID_BUTTON_CLOSE = 13;
	private Button mButtonPrev, mButtonNext, mButtonClose;
	private AlertDialog mDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if(savedInstanceState!=null) {	    	
			// Restores the page after recreation; without it the tutorial would restart at page 0.
			mPageIndex = savedInstanceState.getInt(KEY_PAGE_INDEX);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(mBuilder == null) {
  			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mBodyLayout = (LinearLayout)vi.inflate(R.layout.layout_tutorial_dialog_body, null);
			
			mBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			mBuilder.setTitle(getString(R.string.title_tutorial));
	    	// Null listeners here; the real listeners are set on the button views after show,
	    	// which keeps a click from dismissing the dialog.
	    	mBuilder.setNegativeButton(R.string.button_previous, null);
	    	mBuilder.setPositiveButton(R.string.button_next, null);
	    	mBuilder.setNeutralButton(getString(R.string.button_close), null);
			mBuilder.setView(mBodyLayout);
		}
		
		// Shows the dialog once; later redraws go through onClick or onConfigurationChanged.
		if(mDialog == null) {
			showTutorialPopup();
		}
	}
	
	  
	@Override
	protected void onDestroy() {
		// Dismissing here avoids a leaked-window error when the activity goes away with the dialog
		// open.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_PAGE_INDEX, mPageIndex);
	}
	/**
	 * Called instead of recreation only for configuration changes the manifest declares as
	 * handled; it resizes the window and redraws the current page.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    
        setDialogWindowSize(mDialog , newConfig);
        showTutorialPopup();
    }
	/**
	 * Portrait keeps both dimensions at wrap-content, while landscape fixes the width at 614 dp.
	 * It needs the dialog's window, so it is called after show().
	 */
	private void setDialogWindowSize(Dialog dialog, Configuration config) {
		int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = convertDpToPixel(614);
		}
		dialog.getWindow().setLayout(width, height);
	}
 
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 614 dp at density 1.5 gives 921,
     * and at 1.33 gives 816.62 + 0.5, which truncates to 817.
     */
    public int convertDpToPixel(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

	private void showTutorialPopup(){	    
		if(mDialog == null) {
			// getButton returns the buttons only after the dialog is shown, so the lookups follow
			// show().
			mDialog = mBuilder.create();
	    	mDialog.show();
			
	    	setDialogWindowSize(mDialog, getResources().getConfiguration());
	    	
	    	mButtonPrev = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
	    	mButtonPrev.setId(ID_BUTTON_PREV);
	    	// Replacing the view's own click listener bypasses AlertDialog's handler, so Previous
	    	// and Next change pages without closing the dialog.
	    	mButtonPrev.setOnClickListener(this);
	    	
	    	mButtonNext = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    	mButtonNext.setId(ID_BUTTON_NEXT);
	    	mButtonNext.setOnClickListener(this);
	    	
	    	mButtonClose = mDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
	    	mButtonClose.setId(ID_BUTTON_CLOSE);
	    	mButtonClose.setOnClickListener(this);
		}
    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String title = null;
		View view = null;
		// Disabling Previous on page 0 and Next on page 3 keeps mPageIndex within 0 to 3; any
		// other value would leave view null and make addView throw.
		switch(mPageIndex)
		{
			case 0:
				view = vi.inflate(R.layout.layout_help_page_01, null);
				
				title =getString(R.string.title_tutorial);
				
				{
					View includeView;
					TextView textView;
					includeView = view.findViewById(R.id.sub_line1);
					textView=(TextView)includeView.findViewById(R.id.text_line);
					textView.setText(getString(R.string.text_sub_message_help_1));

					includeView = view.findViewById(R.id.sub_line2);
					textView=(TextView)includeView.findViewById(R.id.text_line);
					textView.setText(getString(R.string.text_sub_message_help_2));

					includeView = view.findViewById(R.id.sub_line3);
					textView=(TextView)includeView.findViewById(R.id.text_line);
					textView.setText(getString(R.string.text_sub_message_help_3));
					
				}
				mButtonPrev.setEnabled(false);
				mButtonNext.setEnabled(true);
				break;
				
			case 1:
				view = vi.inflate(R.layout.layout_help_page_02, null);
				
				title=getString(R.string.text_title_help_2);
				mButtonPrev.setEnabled(true); 
				mButtonNext.setEnabled(true);
				break;
				
			case 2:
				view = vi.inflate(R.layout.layout_help_page_03, null);
				title=(getString(R.string.text_title_help_3));
				mButtonPrev.setEnabled(true);  
				mButtonNext.setEnabled(true);
				break;
				
			case 3:
				view = vi.inflate(R.layout.layout_help_page_04, null);
				title=(getString(R.string.text_title_help_4));
				mButtonPrev.setEnabled(true);
				mButtonNext.setEnabled(false);
				
				break;

		}
		mDialog.setTitle(title);
		mBodyLayout.removeAllViews();
		mBodyLayout.addView(view);
		// Reattached on every redraw, replacing the previous listener; cancelling closes the
		// tutorial.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			dialog.dismiss();
    			finish();
    		}
    		});
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
			case ID_BUTTON_PREV :
				// The button enabled states keep these steps from going past the first or last
				// page.
				mPageIndex--;
				showTutorialPopup();
				break;
			case ID_BUTTON_NEXT :
				mPageIndex++;
				showTutorialPopup();
				break;
			case ID_BUTTON_CLOSE :
				finish();
				break;
		}
		
	}
}
