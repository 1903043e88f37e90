/*
 * Handles return-time, send-location and emergency broadcasts by finding the device location and
 * texting it through the SMSManagerActivity helpers. onReceive stores the context and action in
 * fields, then shows a toast if airplane mode is on or the SIM is absent; otherwise it branches on
 * the action. The return-time branch waits 30 seconds through mHandler, then searches again and
 * either opens SMSManagerActivity on arrival or sends a failed-return SMS. The other two branches
 * start a location search whose callback builds and sends the SMS. Every later callback reads
 * mContext, so each relies on onReceive having set it first.
 */
package com.almero.app.safetymode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.almero.app.safetymode.R;
import com.almero.app.safetymode.activity.SMSManagerActivity;
import com.almero.app.safetymode.interfaces.ICallBackLocation;
import com.almero.app.safetymode.interfaces.IReverseGeocoderResult;
import com.almero.app.safetymode.location.CallBackLocation;
import com.almero.app.safetymode.location.ExtendedLocation;
import com.almero.app.safetymode.location.LocationHelper;
import com.almero.app.safetymode.network.NativeReverseGeocodingTask;
import com.almero.app.safetymode.utils.Log;

public class SafetyModeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Tag passed to Log calls in this class.
     */
    public static String TAG = SafetyModeBroadcastReceiver.class.getSimpleName();

    /**
     * Action strings compared with intent.getAction() in onReceive; INTENT_SUCCESS is not among
     * those compared there.
     */
    public static final String ACTION_REQUEST_EMERGENCY_ACTION = "com.almero.app.safetymode.intent.action.emergency_action";
    public static final String ACTION_ALARM_SEND_LOCATION  = "com.almero.app.safetymode.intent.action.sender_time";
    public static final String ACTION_ALARM_RETURN_TIME = "com.almero.app.safetymode.intent.action.return_time";
    public static final String INTENT_SUCCESS = "com.almero.app.safetymode.intent.action.INTENT_SUCCESS";
    protected static final String LBSProviderData = null;

    /**
     * Overwritten on every onReceive and read by the handler and location callbacks, which can run
     * after onReceive has returned.
     */
    private Context mContext = null;
    private String mAction = null;
    /**
     * Rebuilt by makeDestination on each call; its coordinates only matter when that call returned
     * true.
     */
    protected Location mDestinationLocation = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the receiver, and
     * handleMessage ignores the message contents, so any message starts the arrival check.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startCallbackMessage();
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mAction = intent.getAction();

        // The flag is cleared before the airplane/SIM check, so the return checker is switched off
        // even when no SMS can be sent.
        if (ACTION_ALARM_RETURN_TIME.equals(mAction)) {
            Settings.Secure.putInt(context.getContentResolver(), "safety_return_checker_enable", 0);
        }

        // Without radio or SIM no SMS can go out, so only a toast appears and no location search
        // or delayed check is started.
        if( SMSManagerActivity.getAirPlaneMode(context) || SMSManagerActivity.isSimStateABSENT(context)) {
            // Wraps the context in a fixed theme resource id so the toast is styled by that theme.
            ContextThemeWrapper pContext = new ContextThemeWrapper(context, 16974597);
            Toast.makeText(pContext, context.getString(R.string.toast_airplane_nousim), Toast.LENGTH_SHORT).show();
        } else {
            if (ACTION_ALARM_RETURN_TIME.equals(mAction)) {
                //Need to check for 30 seconds
                mHandler.sendEmptyMessageDelayed(0, 30000L);
            } else if (ACTION_ALARM_SEND_LOCATION.equals(mAction)) {
                Log.v(TAG, "ACTION_ALARM_SEND_LOCATION");
                // sendAlarmLocation sends nothing when the found location is null, unlike the
                // emergency branch below.
                CallBackLocation callBackLocation = new CallBackLocation(new ICallBackLocation() {
                    @Override
                    public void update(ExtendedLocation location) {
                        sendAlarmLocation(location);
                    }
                });
                callBackLocation.startSearchLocation( context );
            } else if (ACTION_REQUEST_EMERGENCY_ACTION.equals(mAction)) {
                Log.v(TAG, "ACTION_REQUEST_EMERGENCY_ACTION");
                // The emergency path always sends one SMS, with a no-location text if the search
                // yields null.
                CallBackLocation callBackLocation = new CallBackLocation(new ICallBackLocation() {
                    @Override
                    public void update(ExtendedLocation location) {
                        sendEmergencyLocation(location);
                    }
                });
                callBackLocation.startSearchLocation( context );
            }
        }
    }

    /**
     * Starts a fresh search after the 30 second delay; the result decides between reporting
     * arrival in an activity and texting a failed-return alarm.
     */
    protected void startCallbackMessage() {
        CallBackLocation callBackLocation = new CallBackLocation(new ICallBackLocation() {
            @Override
            public void update(ExtendedLocation location) {
                Log.e(TAG, "updated location from SafetyModeBroadcastReceiver");
                // Short-circuit order matters: makeDestination must run and fill
                // mDestinationLocation before isSuccessArrival reads it, and a null location or an
                // unset (0,0) destination goes to the else branch.
                if (location != null && makeDestination() && LocationHelper.isSuccessArrival(location, mDestinationLocation)) {
                    Intent intent = new Intent();
                    // An explicit component plus FLAG_ACTIVITY_NEW_TASK lets the activity start
                    // from a receiver context, which has no task of its own; EXTRA_INTENT carries
                    // the int 10 here, not an Intent.
                    intent.setClassName("com.almero.app.safetymode", "com.almero.app.safetymode.activity.SMSManagerActivity");
                    intent.putExtra(Intent.EXTRA_INTENT, 10);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("latitude", location.getLatitude());
                    intent.putExtra("longitude", location.getLongitude());
                    intent.putExtra("accurate", location.getAccuracy());
                    intent.putExtra("provider", location.getProvider());
                    mContext.startActivity(intent);
                } else {
                    // A null location also lands here, and sendAlarmReturn then sends the
                    // no-location text.
                    sendAlarmReturn(location);
                }
            }
        });
        callBackLocation.startSearchLocation( mContext );
    }

    //Make data for arrive destination location
    public boolean makeDestination() {
        // Each coordinate comes from a secure setting string; null or "" becomes 0.0, and a
        // non-numeric value makes Double.valueOf throw NumberFormatException. Example: latitude
        // "37.5" and an empty longitude give (37.5, 0.0), which still counts as valid.
        double destinationLatitude = 0.0;
        double destinationLongitude = 0.0;
        String temp = null;
        boolean validDestination = false;

        // Recreated each call, so an earlier destination never carries over; on an invalid result
        // its coordinates keep the Location defaults.
        mDestinationLocation = new Location(LocationManager.GPS_PROVIDER);

        temp = Settings.Secure.getString(mContext.getContentResolver(), "safety_return_checker_latitude");
        if (isValidString(temp))
            destinationLatitude = Double.valueOf(temp);
        else
            destinationLatitude = 0.0;

        temp = Settings.Secure.getString(mContext.getContentResolver(), "safety_return_checker_longitude");
        if (isValidString(temp))
            destinationLongitude = Double.valueOf(temp);
        else
            destinationLongitude = 0.0;

        // Only the pair (0.0, 0.0) is treated as no destination set; one nonzero coordinate is
        // enough.
        if (destinationLatitude != 0.0 ||  destinationLongitude != 0.0) {
            validDestination = true;
            mDestinationLocation.setLatitude(destinationLatitude);
            mDestinationLocation.setLongitude(destinationLongitude);
        } else {
            validDestination = false;
        }

        return validDestination;
    }

    /**
     * Rejects only null and ""; a whitespace-only string passes and then reaches Double.valueOf.
     */
    protected boolean isValidString(String temp) {
        return temp != null && !temp.equals("");
    }

    //#################################################################################################################################
    //Send Alarm
    //#################################################################################################################################
    public void sendAlarmReturn(ExtendedLocation location) {
        // A null location sends the no-location SMS at once; otherwise reverse geocoding runs
        // first and the SMS is sent from its callback.
        String msg;
        if (location == null) {
            msg = mContext.getString(R.string.sms_message_no_location);
            SMSManagerActivity.sendSMSMessage(mContext, msg);
        } else {
            NativeReverseGeocodingTask reverseGeocodingTask = new NativeReverseGeocodingTask(mContext, location, false);
            reverseGeocodingTask.execute(new IReverseGeocoderResult() {
                @Override
                public void updateCurrentLocation(ExtendedLocation location) {
                    Log.e(TAG, "sendAlarmReturn - currrent");
                    String msg = "";
                    String address;
                    address = location.getAddress();
                    // The address is used only when it is non-null and non-empty; otherwise just
                    // the map URL from makeURL goes out.
                    if (address != null && !address.equals("")) {
                        msg = mContext.getString(R.string.sms_message_fail_return,
                                address,
                                SMSManagerActivity.makeURL(location));
                    } else {
                        msg = mContext.getString(R.string.sms_message_fail_return_no_address,
                                SMSManagerActivity.makeURL(location));
                    }
                    SMSManagerActivity.sendSMSMessage(mContext, msg);
                }

                // Nothing is sent from this callback; only the current-location result builds a
                // message here.
                @Override
                public void updateDestinationLocation(ExtendedLocation location) {

                }

                @Override
                public void failUpdate(int message, ExtendedLocation location) {
                    // If geocoding fails, the URL for the known location is still sent, without an
                    // address.
                    Log.e(TAG, "sendAlarmReturn - fail");
                    String msg = mContext.getString(R.string.sms_message_fail_return_no_address,
                            SMSManagerActivity.makeURL(location));
                    SMSManagerActivity.sendSMSMessage(mContext, msg);
                }
            });
        }
    }

    /**
     * Null location sends nothing. An empty address string still takes the address message,
     * because only null is checked here, unlike sendAlarmReturn.
     */
    public void sendAlarmLocation(ExtendedLocation location) {
        String msg;

        if (location != null) {
            if (location.getAddress() != null) {
                msg = mContext.getString(R.string.sms_message_send_location,
                        location.getAddress(),
                        SMSManagerActivity.makeURL(location));
            } else {
                msg = mContext.getString(R.string.sms_message_send_no_address,
                        SMSManagerActivity.makeURL(location));
            }
            SMSManagerActivity.sendSMSMessage(mContext, msg);
        }
    }

    public void sendEmergencyLocation(ExtendedLocation location) {
        String msg;
        // Exactly one SMS always goes out: a no-location text for null, else address plus URL, or
        // URL alone when the address is null.
        if (location == null) {
            msg = mContext.getString(R.string.sms_message_emergency_no_location);
        } else {
            if (location.getAddress() != null) {
                msg = mContext.getString(R.string.sms_message_emergency,
                        location.getAddress(),
                        SMSManagerActivity.makeURL(location));
            } else {
                msg = mContext.getString(R.string.sms_message_emergency_no_address,
                        SMSManagerActivity.makeURL(location));
            }
        }
        SMSManagerActivity.sendSMSMessage(mContext, msg);
    }
}
