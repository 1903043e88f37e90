/*
 * A preference row with three on/off entries, each drawn as an icon, an on/off indicator and a
 * title whose look follows one boolean. refreshState reads the three booleans into mState and
 * repaints any rows whose views are already bound. onBindView looks the views up again, attaches
 * the stored click listener and paints each row from mState, so the state outlives a recreated row
 * view. The click listener is kept in a field and reapplied on every bind, but the enabled flag
 * from setEnabledLayout is not kept.
 */
package com.almero.app.safetymode;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.SkySettingFramework.Preference;
import com.almero.util.skysettings.Util_SkyOracle;

public class SwitchPreference extends Preference {

    /**
     * Used to load drawables and colors for all three rows, and as the context for the third
     * state's lookup in refreshState.
     */
    private Context     mContext;
    private ImageView   mImageView01;
    private ImageView   mImageOnOffView01;
    private ImageView   mImageView02;
    private ImageView   mImageOnOffView02;
    private ImageView   mImageView03;
    private ImageView   mImageOnOffView03;
    private TextView    mTextView01;
    private TextView    mTextView02;
    private TextView    mTextView03;
    /**
     * Index 0 comes from "safety_return_checker_enable", 1 from "safety_location_sender_enable"
     * and 2 from "safetylock". It is kept so each bind can repaint the rows without reading the
     * sources again.
     */
    private boolean []  mState;

    /**
     * The three clickable row containers, null until the first onBindView.
     */
    private RelativeLayout  mLayoutReturnChecker;
    private RelativeLayout  mLayoutSendLocation;
    private RelativeLayout  mLayoutEmergencyLock;

    /**
     * Kept so that views created by a later bind get the same listener.
     */
    private View.OnClickListener    mOnClickListener;

    public SwitchPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
        // All three states start false, so rows bound before any refreshState are drawn off.
        setLayoutResource(R.layout.preference_switches);
        mState = new boolean[3];
        mContext = context;
    }

    /**
     * Lets focusable children inside a list item take focus and clicks instead of only the whole
     * item, so each row layout can be clicked on its own; it expects the parent to contain a view
     * with android.R.id.list.
     */
    @Override
    protected View onCreateView (ViewGroup parent) {
        if (parent != null) {
            ListView list = (ListView)parent.findViewById(android.R.id.list);
            list.setItemsCanFocus(true);
        }

        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView (View view) {
        // Views are fetched on every bind because the row view can be recreated, and all later
        // calls act on the latest bound view.
        mLayoutReturnChecker = (RelativeLayout)view.findViewById(R.id.layout_01);
        mLayoutSendLocation = (RelativeLayout)view.findViewById(R.id.layout_02);
        mLayoutEmergencyLock = (RelativeLayout)view.findViewById(R.id.layout_03);

        mImageView01 = (ImageView)view.findViewById(R.id.image_main_01);
        mImageOnOffView01 = (ImageView)view.findViewById(R.id.image_onoff_01);
        mTextView01 = (TextView)view.findViewById(R.id.text_title_01);

        mImageView02 = (ImageView)view.findViewById(R.id.image_main_02);
        mImageOnOffView02 = (ImageView)view.findViewById(R.id.image_onoff_02);
        mTextView02 = (TextView)view.findViewById(R.id.text_title_02);

        mImageView03 = (ImageView)view.findViewById(R.id.image_main_03);
        mImageOnOffView03 = (ImageView)view.findViewById(R.id.image_onoff_03);
        mTextView03 = (TextView)view.findViewById(R.id.text_title_03);

        // Applies a listener that was set before this view existed.
        if (mOnClickListener != null)
            mLayoutReturnChecker.setOnClickListener(mOnClickListener);
        if (mOnClickListener != null)
            mLayoutSendLocation.setOnClickListener(mOnClickListener);
        if (mOnClickListener != null)
            mLayoutEmergencyLock.setOnClickListener(mOnClickListener);

        // Each row is repainted only when its main image was found.
        if (mImageView01 != null)
            setImageDrawable01(mState[0]);
        if (mImageView02 != null)
            setImageDrawable02(mState[1]);
        if (mImageView03 != null)
            setImageDrawable03(mState[2]);

        super.onBindView (view);
    }

    /**
     * On shows the _on icons with main_sub_text_color, off shows the _off icons with the
     * button_text_color state list. It only repaints and does not update mState, and it needs the
     * row's views already bound. The two methods below work the same way for rows 2 and 3.
     */
    public void setImageDrawable01 (boolean on) {
        if (on == true) {
            mImageView01.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_ic01_on));
            mImageOnOffView01.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_noti_on));
            mTextView01.setTextColor(mContext.getResources().getColor(R.color.main_sub_text_color));
        } else {
            mImageView01.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_ic01_off));
            mImageOnOffView01.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_noti_off));
            mTextView01.setTextColor(mContext.getResources().getColorStateList(R.color.button_text_color));
        }
    }

    public void setImageDrawable02 (boolean on) {
        if (on == true) {
            mImageView02.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_ic02_on));
            mImageOnOffView02.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_noti_on));
            mTextView02.setTextColor(mContext.getResources().getColor(R.color.main_sub_text_color));
        } else {
            mImageView02.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_ic02_off));
            mImageOnOffView02.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_noti_off));
            mTextView02.setTextColor(mContext.getResources().getColorStateList(R.color.button_text_color));
        }
    }

    public void setImageDrawable03 (boolean on) {
        if (on == true) {
            mImageView03.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_ic03_on));
            mImageOnOffView03.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_noti_on));
            mTextView03.setTextColor(mContext.getResources().getColor(R.color.main_sub_text_color));
        } else {
            mImageView03.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_ic03_off));
            mImageOnOffView03.setImageDrawable(mContext.getResources().getDrawable(R.drawable.safetymode_noti_off));
            mTextView03.setTextColor(mContext.getResources().getColorStateList(R.color.button_text_color));
        }
    }

    /**
     * All three rows share one listener, so it has to tell them apart by the clicked view. It is
     * applied to rows that are already bound and stored for later binds.
     */
    public void setOnButtonListener(View.OnClickListener listener)
    {
        if(mLayoutReturnChecker != null)
            mLayoutReturnChecker.setOnClickListener(listener);

        if(mLayoutSendLocation != null)
            mLayoutSendLocation.setOnClickListener(listener);

        if(mLayoutEmergencyLock != null)
            mLayoutEmergencyLock.setOnClickListener(listener);

        mOnClickListener = listener;
    }

    /**
     * The flag is not stored, so a view created by a later bind starts with its layout default and
     * not with this value.
     */
    public void setEnabledLayout (boolean enable) {
        if (mLayoutReturnChecker != null)
            mLayoutReturnChecker.setEnabled(enable);
        if (mLayoutSendLocation != null)
            mLayoutSendLocation.setEnabled(enable);
        if (mLayoutEmergencyLock != null)
            mLayoutEmergencyLock.setEnabled(enable);
    }

    /**
     * A setting that is missing defaults to 0 and reads as off, and only exactly 1 counts as on,
     * so a stored 2 also shows off.
     */
    public void refreshState (Context context) {
        mState = new boolean[3];
        boolean on = Settings.Secure.getInt(context.getContentResolver(), "safety_return_checker_enable", 0) == 1;
        mState[0] = on;
        if ((mImageOnOffView01 != null) && (mImageView01 != null))
            setImageDrawable01(on);
        
        on = Settings.Secure.getInt(context.getContentResolver(), "safety_location_sender_enable", 0) == 1;
        mState[1] = on;
        if ((mImageOnOffView02 != null) && (mImageView02 != null))
            setImageDrawable02(on);
        
        // The third state is read through Util_SkyOracle with mContext, not the context passed in.
        // It defaults to "0" and is on only for the exact string "1".
        on = Util_SkyOracle.getValue(mContext, "safetylock", "0").equals("1");
        mState[2] = on;
        if ((mImageOnOffView03 != null) && (mImageView03 != null))
            setImageDrawable03(on);
    }
}
