/*
 * Broadcast receiver that calls NetworkUtils.SendConnectionType on every broadcast it receives,
 * ignoring the intent.
 */
package com.quanonia.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        NetworkUtils.SendConnectionType();
    }
}
