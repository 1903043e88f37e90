package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google map, which is a renderer: it keeps the camera and the markers, turns a
 * long press on its plain view into the LatLng under it (Web Mercator, 256 dp tiles), shows the
 * info window view of a marker, and gives the device's last fix as my location and its new fixes
 * to the my-location listener.
 */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final FrameLayout mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean mMyLocationEnabled;
    private View mInfoWindow;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private LocationListener mLocationListener;

    GoogleMap(FrameLayout view) {
        mView = view;
        final GestureDetector detector = new GestureDetector(view.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (mOnMapLongClickListener != null) {
                            mOnMapLongClickListener.onMapLongClick(fromScreenLocation(e.getX(), e.getY()));
                        }
                    }
                });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    /** The point under (x, y) of the view, from the camera at the view's centre. */
    LatLng fromScreenLocation(float x, float y) {
        float density = mView.getResources().getDisplayMetrics().density;
        double scale = 256 * Math.pow(2, mCamera.zoom) * density;
        double dx = x - mView.getWidth() / 2.0;
        double dy = y - mView.getHeight() / 2.0;
        double longitude = mCamera.target.longitude + dx / scale * 360;
        double latitude = Math.toRadians(mCamera.target.latitude);
        double worldY = (0.5 - Math.log(Math.tan(Math.PI / 4 + latitude / 2)) / (2 * Math.PI)) * scale + dy;
        latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * worldY / scale)));
        return new LatLng(latitude, longitude);
    }

    public final void moveCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
    }

    /**
     * Unlike the Maps SDK, which animates over time and calls onFinish later, this jumps at once
     * and calls onFinish before returning.
     */
    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        if (mInfoWindowAdapter != null) {
            mInfoWindow = mInfoWindowAdapter.getInfoWindow(marker);
            if (mInfoWindow != null) {
                if (mInfoWindow.getParent() != null) {
                    ((ViewGroup) mInfoWindow.getParent()).removeView(mInfoWindow);
                }
                mView.addView(mInfoWindow, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }
    }

    private void hideInfoWindow() {
        if (mInfoWindow != null) {
            mView.removeView(mInfoWindow);
            mInfoWindow = null;
        }
    }

    public final void clear() {
        mMarkers.clear();
        hideInfoWindow();
    }

    public final void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /** The newest last known fix of the device's providers, while the location layer is on. */
    public final Location getMyLocation() {
        if (!mMyLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * The argument is ignored; in the Maps SDK it turns indoor maps on or off.
     */
    public final void setIndoorEnabled(boolean enabled) {
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        if (mLocationListener == null) {
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (mMyLocationEnabled && mOnMyLocationChangeListener != null) {
                        mOnMyLocationChangeListener.onMyLocationChange(location);
                    }
                }
            };
            LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getAllProviders()) {
                manager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
            }
        }
        mOnMyLocationChangeListener = listener;
    }

    /** Stops the fixes to the my-location listener, as the map does once its fragment's view is gone. */
    void stopMyLocationUpdates() {
        if (mLocationListener != null) {
            LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }
}
