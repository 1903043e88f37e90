package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for a marker icon: the bitmap it shows.
 */
public final class BitmapDescriptor {
    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
