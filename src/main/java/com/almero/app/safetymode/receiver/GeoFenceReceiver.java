/*
 * A broadcast receiver whose onReceive has an empty body, so any intent delivered to it triggers
 * no action.
 */
package com.almero.app.safetymode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeoFenceReceiver extends BroadcastReceiver{

    public GeoFenceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
