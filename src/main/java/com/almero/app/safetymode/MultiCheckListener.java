/*
 * Lets a ListView row's check be toggled by touching, or dragging through, a checkbox column at
 * the right edge, while touches elsewhere scroll the list. A down in the column records the start
 * row, its vertical border and a target state that is the inverse of that row's current check.
 * Moves that leave the border apply the target to each row crossed through
 * MultiCheckAdapter.setChecked, and an up applies it to the last row. Scroll callbacks block a new
 * drag during a fling, D-pad center or Enter toggles the selected row, and adapter changes come
 * back through onChangedCheckState into ListView.setItemChecked.
 */
package com.almero.app.safetymode;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class MultiCheckListener implements View.OnTouchListener, AbsListView.OnScrollListener ,View.OnKeyListener {

    private static final String TAG = "drag";
    /**
     * Vertical band around the row last touched, widened by the divider size; moves inside it are
     * ignored.
     */
    private int mBorderTop;
    private int mBorderBottom;

    /**
     * X coordinate past which a touch counts as being in the checkbox column.
     */
    private int mListViewScrollRange;

    /**
     * State applied to every row the drag crosses; it is fixed on down as the inverse of the first
     * row's state.
     */
    private boolean mCheckState;
    /**
     * Row most recently reached by the drag; its state is written when the drag leaves it or ends.
     */
    private int mItemPositionToCheck;
    /**
     * Row under the down event, or INVALID_POSITION when the gesture began outside the column or
     * off any row.
     */
    private int mStartItemPosition;
    /**
     * First visible position taken at down time, used to turn adapter positions into child
     * indices.
     */
    private int mFirstVisiblePosition;
    private int mLayoutDividerSize;

    private ListView mListView;
    private MultiCheckAdapter mAdapter;
    private Context mContext;
    private boolean mScrollable; // whether the ListView may scroll
    private boolean mIsScrolling; // whether the ListView is flinging
    private boolean mDragable; // whether a drag over the CheckBox area is active
    private boolean mIsLandScape = false; // landscape orientation
    private Resources mResources;

    private enum OUT_OF_BORDER_DIRECTION {
        UP, DOWN
    };

    private OUT_OF_BORDER_DIRECTION mDirection;

    public MultiCheckListener(Context context, ListView listView, MultiCheckAdapter adapter, boolean isLandScape) {
        mContext = context;
        mListView = listView;
        mAdapter = adapter;
        mScrollable = true;
        mIsScrolling = false;
        mDragable = false;

        mResources = mContext.getResources();
        mIsLandScape = isLandScape;
        mLayoutDividerSize = (int) mResources.getDimension(R.dimen.listview_divider_size);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int startYPosition = 0;
        int curItemPosition = 0;

        // checkbox col Resource
        int nCheckWidthSize = (int) mResources.getDimension(R.dimen.listview_checkbox_width);
        int nCurrentWidth = mResources.getDisplayMetrics().widthPixels;
        int nCurrentHeight = mResources.getDisplayMetrics().heightPixels;

        // touches with x beyond this range fall into the CheckBox column
        if (mIsLandScape == true)
            mListViewScrollRange = nCurrentHeight - nCheckWidthSize;
        else
            mListViewScrollRange = nCurrentWidth - nCheckWidthSize;

        // Example: a portrait screen 1080 pixels wide with a 150-pixel column gives a range of
        // 930, so x = 1000 takes the check branch and x = 500 takes the scroll branch. In
        // landscape the height in pixels is used instead of the width.
        if (event.getX() > mListViewScrollRange) {
            // Blocks scrolling until an up; if the finger then moves out of the column, the other
            // branch cancels the list's gesture.
            mScrollable = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // During a fling a down is consumed and starts no drag, so that touch does not
                    // flip a row.
                    if (mIsScrolling) {
                        return true;
                    }
                    mDragable = true;
                    startYPosition = (int) event.getY();
                    // x is 0 because only the row under y matters, not the column.
                    mStartItemPosition = mListView.pointToPosition(0, startYPosition);

                    if (mStartItemPosition != AdapterView.INVALID_POSITION) {
                        mFirstVisiblePosition = mListView.getFirstVisiblePosition();
                        if (mFirstVisiblePosition != AdapterView.INVALID_POSITION) {
                            // getChildAt takes an index among visible children, so the adapter
                            // position is shifted by the first visible position.
                            View view = mListView.getChildAt(mStartItemPosition - mFirstVisiblePosition);
                            if (view != null) {
                                // Check current selected ListView area
                                setBorder(view);
                                view.setPressed(true);
                                view.playSoundEffect(SoundEffectConstants.CLICK);
                                if (mAdapter != null) {
                                    // Example: starting on a checked row makes the drag uncheck
                                    // every row it crosses.
                                    mCheckState = !mAdapter.getCheckedState(mStartItemPosition);
                                }

                                mItemPositionToCheck = mStartItemPosition;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mDragable || mStartItemPosition == AdapterView.INVALID_POSITION) {
                        break;
                    }

                    final int y = (int) event.getY();

                    // Small moves within the current row's band change nothing.
                    if (isInBorder(y)) {
                        break;
                    }

                    // Change Border Range
                    changeBorder(y);
                    // The row being left gets the target state before the drag moves on, so the
                    // start row is updated as soon as the drag leaves it.
                    if (mAdapter != null) {
                        mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
                    }

                    curItemPosition = mListView.pointToPosition(0, y);
                    if (curItemPosition == AdapterView.INVALID_POSITION) {
                        break;
                    }

                    // Rows skipped by a fast move are filled in. Example: moving from row 3 to row
                    // 6 sets rows 4 and 5 here, and row 6 is set when the drag leaves it or ends.
                    mDirection = getDirection(curItemPosition);
                    boolean needNotify = true;
                    if (mAdapter != null) {
                        if (mDirection == OUT_OF_BORDER_DIRECTION.DOWN) {
                            if (mItemPositionToCheck != curItemPosition - 1) {
                                for (int pos = mItemPositionToCheck + 1; pos < curItemPosition; ++pos) {
                                    mAdapter.setChecked(pos, mCheckState, needNotify);
                                }
                            }
                        } else {
                            if (mItemPositionToCheck != curItemPosition + 1) {
                                for (int pos = mItemPositionToCheck - 1; pos > curItemPosition; --pos) {
                                    mAdapter.setChecked(pos, mCheckState, needNotify);
                                }
                            }
                        }
                    }

                    mItemPositionToCheck = curItemPosition;
                    break;
                case MotionEvent.ACTION_UP:
                    // A gesture that began off every row changes nothing.
                    if (mStartItemPosition == AdapterView.INVALID_POSITION) {
                        break;
                    }
                    if (mAdapter != null) {
                        mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
                    }
                    mDragable = false;
                    mScrollable = true;
                    break;

            }
            return true;
        } else { 
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: 
                    // Marks the gesture as outside the column so that later moves do not write
                    // check states.
                    mStartItemPosition = AdapterView.INVALID_POSITION;
                    mScrollable = true;
                    // When the list is not flinging, returning true consumes the down; during a
                    // fling the down is passed on to the list.
                    if (!mIsScrolling) {
                        return true;
    
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    mDragable = false;
                    
                    /*
                     * 시작은 CheckBox에서 했으나
                     * 중간에 CheckBox우역을 벗어날 경우 List 스크롤 동작하게 함
                     * */
                    if(!mScrollable)
                        event.setAction(MotionEvent.ACTION_CANCEL);
    
                    // A drag that started in the column and slid out writes its current row.
                    // Returning false then passes the event to the list, already turned into a
                    // cancel if the drag began in the column.
                    if (mStartItemPosition != AdapterView.INVALID_POSITION) {
                        if (mAdapter != null) {
                            mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
                        }
                    }
                    return false;
    
                case MotionEvent.ACTION_UP:
                    mDragable = false;
                    mScrollable = true;
                    break;
            }
            return false;
        }
    }

    /**
     * Equal positions count as UP.
     */
    public OUT_OF_BORDER_DIRECTION getDirection(int pos) {
        return pos - mItemPositionToCheck > 0 ? OUT_OF_BORDER_DIRECTION.DOWN : OUT_OF_BORDER_DIRECTION.UP;
    }

    /**
     * Called by MultiCheckAdapter when needNotify is set, keeping the ListView's own checked state
     * in step with the adapter's array.
     */
    public void onChangedCheckState(int nPos, boolean bChecked) {
        setItemChecked(nPos, bChecked);
    }

    protected void setItemChecked(int nPos, boolean bChecked) {

        if (mListView != null) {
            mListView.setItemChecked(nPos, bChecked);
        }
    }

    /**
     * The comparisons are strict, so a y exactly on a border edge counts as outside.
     */
    public boolean isInBorder(int y) {
        return mBorderTop < y && y < mBorderBottom;
    }

    public void changeBorder(int y) {
        // If y is over no row, pointToPosition gives INVALID_POSITION, getChildAt then returns
        // null, and the border is left unchanged.
        int pos = mListView.pointToPosition(0, y);
        View view = mListView.getChildAt(pos - mFirstVisiblePosition);
        if (view != null) {
            setBorder(view);
        }
    }

    public void setBorder(View view) {
        if (view != null) {
            final int top = view.getTop();
            final int bottom = view.getBottom();

            // widen the item bounds by the divider size
            mBorderTop = top - mLayoutDividerSize;
            mBorderBottom = bottom + mLayoutDividerSize;
        }
    }

    /**
     * Only the key release triggers a toggle, so one press toggles once. It returns false even
     * after toggling, so the key still reaches other handlers.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Dpad 
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_UP) {
            final int pos = mListView.getSelectedItemPosition();

            if (pos != AdapterView.INVALID_POSITION) {
                if (mAdapter != null) {
                    mCheckState = !mAdapter.getCheckedState(pos);
                    mAdapter.setChecked(pos, mCheckState, true);
                }
            }
        }
        return false;
    }

    /**
     * Idle and touch scrolling both clear mIsScrolling; a fling, or any other state, sets it.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case ListView.OnScrollListener.SCROLL_STATE_IDLE:
            case ListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mIsScrolling = false;
                break;
            case ListView.OnScrollListener.SCROLL_STATE_FLING:
            default:
                mIsScrolling = true;
                break;
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Must be kept current on rotation, since it decides whether the width or the height sets the
     * column edge.
     */
    public void setOrientation(boolean b) {
        mIsLandScape = b;
    }

}
