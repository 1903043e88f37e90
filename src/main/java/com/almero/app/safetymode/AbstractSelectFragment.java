/*
 * Base for screens that show a selectable list, such as a list of contacts with a delete button.
 * Subclasses fill the list view, cursor, adapter, listener and buttons. This class records
 * orientation when the view is built and offers a toast anchored under the delete button, a
 * select-all or deselect-all popup, and navigation. onDestroy closes the cursor, dismisses the
 * popup and drops every view and adapter reference.
 */
package com.almero.app.safetymode;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.android.settings.SettingsPreferenceFragment2;

public abstract class AbstractSelectFragment extends SettingsPreferenceFragment2{
    private static final String TAG = "AbstractSelectFragment";

    public Context mContext;
    protected Cursor mCursor;
    public LayoutInflater mInflater;
    public View mRootView;
    public ListView mListView;
    public PopupMenu mPopupMenu;
    public Button mSelectionButton;
    public MultiCheckAdapter  mMultiCheckAdapter;
    public MultiCheckListener mListener;
    public ImageButton mButtonDelete;
    /**
     * Set when onCreateView runs in landscape, for subclasses to choose a layout.
     */
    public boolean mIsLandScape = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsLandScape = true;
        } 
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Places a short toast just below the button, with its right edge at the button's horizontal
     * centre. With TOP | END gravity the x offset counts from the right edge. Take a screen 1080
     * px wide and a button at x 960 that is 96 px wide: the offset is 1080 - 960 - 48 = 72 px. The
     * y offset is the button's height.
     */
    public void showCustomToast(Context context, ImageButton delete, String message) {
        int[] locations = new int[2];
        Rect screen = new Rect();

        delete.getLocationOnScreen(locations);
        delete.getWindowVisibleDisplayFrame(screen);

        int itemWidth = delete.getWidth();
        int itemHeight = delete.getHeight();
        int screenWidth = context.getResources().getDisplayMetrics ().widthPixels;

        Toast cheatSheet = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        cheatSheet.setGravity(Gravity.TOP | Gravity.END, screenWidth
                - locations[0] - itemWidth / 2, itemHeight);
        cheatSheet.show();
    }

    protected boolean isValidString(String arg) {
        // Rejects only null and "". A string of spaces still counts as valid.
        return arg != null && !arg.equals("");
    }

    protected void showPopupButton (boolean bSelectAll) {
        // Dismisses any earlier popup first, so at most one is on screen at a time.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
        mPopupMenu = new PopupMenu (getActivity(), mSelectionButton);
        MenuItem selectMenu = mPopupMenu.getMenu().add(
                mContext.getText(R.string.button_select_all));
        MenuItem deselectMenu = mPopupMenu.getMenu().add(
                mContext.getText(R.string.button_deselect_all));

        // Both items are added and one is hidden. bSelectAll true leaves only "deselect all",
        // false leaves only "select all".
        if (bSelectAll) {
            selectMenu.setVisible(false);
        } else {
            deselectMenu.setVisible(false);
        }

        mPopupMenu.show();
    }

    protected void startFragment(Fragment fragment) {
        final FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        // Same transaction as in the common base: this container is replaced, and the change is
        // pushed under ":android:prefs" so Back returns here.
        transaction.replace(this.getId(), fragment);
        transaction.addToBackStack(":android:prefs");
        transaction.commitAllowingStateLoss();
    }

    public void backFragment() {
        Activity activity = getActivity();
        if (activity != null && getFragmentManager().getBackStackEntryCount() == 0) {
            activity.onBackPressed();
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        mContext = null;
        // The cursor is closed before its reference is dropped, and the popup is dismissed, so
        // neither stays open after the screen is destroyed.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }

        mSelectionButton = null;
        mInflater = null;
        mRootView = null;
        mListView = null;
        mPopupMenu = null;
        mSelectionButton = null;
        mMultiCheckAdapter = null;
        mListener = null;
        mButtonDelete = null;

        super.onDestroy();
    }

}
