/*
 * Base activity for map screens: it takes the map from the fragment R.id.map, turns on the
 * my-location layer and tries to center the camera on the device. Otherwise it shows a fixed
 * default position at zoom 7 and waits up to five seconds before calling the subclass's
 * notFoundCurrentLocation. mIsMove is shared by setUpMap, the location listener and TimerHandler:
 * once it is true, later fixes and the timeout do nothing. mPrevZoom follows every camera change
 * and sets the zoom for location moves, which is at least 15. A partial wake lock is held from
 * onResume to onPause.
 */
package com.almero.app.safetymode.activity;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.almero.app.safetymode.R;
import com.almero.app.safetymode.utils.Log;

import java.lang.ref.WeakReference;

public abstract class GMSMapParentActivity extends FragmentActivity implements
        GoogleMap.OnCameraChangeListener {
    public static final String TAG = "GMSMapParentActivity";

    /**
     * Timeout in milliseconds before reporting that no location was found.
     */
    private static int FIVE_SECONDS = 5000;
    //대한민국
    private static final LatLng KOREA = new LatLng(36.3536, 127.3233);

    /**
     * Created once, acquired in onResume, then released and dropped in onPause.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Zoom after the most recent camera change; -1 means none seen yet.
     */
    protected float mPrevZoom = -1;
    /**
     * True once the camera has been moved to the device location.
     */
    protected boolean mIsMove = false;
    protected GoogleMap mMap;
    /**
     * Holds the activity only weakly, so a pending delayed message does not keep a finished
     * activity alive.
     */
    TimerHandler mTimeHandler = new TimerHandler(this);

    @Override
    protected void onResume() {
        super.onResume();
        acquireWakeLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseWakeLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( null != mMap)
            mMap.clear();
        mMap = null;
        if (null != mTimeHandler)
            mTimeHandler = null;
    }

    /**
     * Only the first call that gets a map sets it up. If getMap returns null, mMap stays null and
     * a later call tries again.
     */
    protected void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();

            if (mMap != null) {
                setUpMap(true);
            } else {
                Log.e(TAG, "failed getMap");
            }
        }
    }

    private void setUpMap(boolean myLocation) {
        // A failed Play services check is only logged and setup continues.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
            Log.e(TAG, "failed connection result");
        }

        if (myLocation == true) {
            mMap.setMyLocationEnabled(myLocation);

            // Read right after enabling the location layer, so this is often null the first time;
            // then the timeout and the change listener wait for the first location.
            Location location = mMap.getMyLocation();
            if (location == null) {
                Log.e(TAG, "location null!");
                mMap.clear();
            } else {
                Log.e(TAG, "successfully get location!");
            }
            // True only when a location was available and the camera was sent to it.
            mIsMove = forceToMoveLocation(location);
            // Whichever comes first, a fix or the timeout, decides the outcome. A fix sets
            // mIsMove, so the timeout does nothing. If the timeout fires first, the listener stays
            // registered and a late fix can still move the camera.
            if (mIsMove == false) {
                // 5초 동안 위치를 검색한다.
                mTimeHandler.sendEmptyMessageDelayed(0, FIVE_SECONDS);

                //위치 변경 콜백 등록
                mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                    @Override
                    public void onMyLocationChange(Location location) {
                        // Only the first fix moves the camera, so later fixes do not pull the view
                        // away from where the user has panned.
                        if (mIsMove == false) {
                            Log.e(TAG, "Go to onMyLocationChange");
                            mIsMove = true;
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            changeCamera(latLng);
                        }
                    }
                });
            }
        }

        //카메라 변화 콜백 등록
        mMap.setOnCameraChangeListener(this);

        mMap.setIndoorEnabled(true);
        //대한민국 위치로 보여 준다
        // Skipped once the camera has gone to the current location.
        if (mIsMove == false)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(KOREA, 7f));
        // When myLocation is false the first block is skipped and this call turns the location
        // layer off.
        mMap.setMyLocationEnabled(myLocation);

        //info window 세팅
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        //map UI 최소화
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
    }

    /**
     * Returns false for a null location and leaves the camera alone.
     */
    public boolean forceToMoveLocation(Location location) {
        boolean result = false;
        if (location == null) {
            result = false;
        } else {
            Log.e(TAG, "Go to location");
            //현재 위치로 이동한다.
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            changeCamera(latLng);
            result = true;
        }

        return result;
    }

    /**
     * Called after every camera move, including user gestures and the animations started by
     * changeCamera, so the next changeCamera keeps a zoom the user chose if it is 15 or more.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        mPrevZoom = position.zoom;
    }

    /**
     * Zoom is at least 15: with mPrevZoom -1 or 12 it animates at 15, and with 17 it keeps 17. The
     * view is north-up with no tilt, and the animation callback does nothing.
     */
    protected void changeCamera(LatLng latlng) {
        //줌 값이 유요하지 않을 경우 기본 값 설정
        if (mPrevZoom == -1 || mPrevZoom < 15) {
            mPrevZoom = 15;
        }

        //지도를 이동시킨다.
        CameraPosition cameraPosition =
                new CameraPosition.Builder()
                .target(latlng)             // Sets the center of the map
                .zoom(mPrevZoom)            // Sets the zoom
                .bearing(0)                 // Sets the orientation of the camera to north
                .tilt(0)                    // Sets the tilt of the camera to 0 degrees
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * RuntimeExceptions, such as a SecurityException without the wake lock permission, are caught
     * and logged so that onResume continues. The lock is acquired only if it is not already held.
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                Log.e(TAG, "powerManager is null.");
                return;
            }

            if (mWakeLock == null) {
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                if (mWakeLock == null) {
                    Log.e(TAG, "wakeLock is null.");
                    return;
                }
            }

            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
                if (!mWakeLock.isHeld()) {
                    Log.e(TAG, "Unable to hold wakeLock.");
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Caught unexpected exception", e);
        }
    }

    private void releaseWakeLock() {
        // The reference is dropped after release, so the next onResume creates a new lock.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Replaces the whole info window with a custom layout that shows the marker title; one
     * inflated view is reused for every marker.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View mWindow = getLayoutInflater().inflate(R.layout.custom_map_marker, null);

        CustomInfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        /**
         * Not used by the map, because getInfoWindow never returns null.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {
            final String title = marker.getTitle();
            TextView titleUi = ((TextView) view.findViewById(R.id.title));
            titleUi.setText(title);
        }
    }

    /**
     * Runs on the looper of the thread that built the activity. The message content is ignored and
     * only its arrival counts as the timeout.
     */
    protected static class TimerHandler extends Handler {
        WeakReference<GMSMapParentActivity> mReference;

        public TimerHandler(GMSMapParentActivity activity) {
            mReference = new WeakReference<GMSMapParentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            GMSMapParentActivity activity = mReference.get();
            if (activity != null) {
                if (activity.mIsMove == false) {
                    // 현재 위치를 찾지 못했다는 걸 알린다.
                    activity.notFoundCurrentLocation();
                }
            }
        }
    }

    /**
     * Called by the timeout when no location moved the camera within five seconds of setup.
     */
    abstract public void notFoundCurrentLocation();
}
