package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google map fragment: the map is a renderer, so its view is a plain pane that
 * the GoogleMap stand-in drives.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD0));
        mMap = new GoogleMap(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mMap.stopMyLocationUpdates();
        super.onDestroyView();
    }

    public final GoogleMap getMap() {
        return mMap;
    }
}
