/*
 * Reports the active network's kind to native code and opens links, all through the activity held
 * in AppContext.mOwnerActivity. GetConnectionType turns the active NetworkInfo into an int code,
 * and SendConnectionType passes that code to the native method unless it is -1.
 * RegisterNetworkReceiver hooks a NetworkChangeReceiver to connectivity broadcasts. OpenURL either
 * starts an ACTION_VIEW intent or hands the address to the activity's webManager.
 */
package com.quanonia.application;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

public class NetworkUtils
{
    /**
     * Each call registers one more receiver instance on the owner activity. mOwnerActivity must
     * already be set, because it is used here without a null check.
     */
    static void RegisterNetworkReceiver()
    {
        final IntentFilter ifilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        AppContext.mOwnerActivity.registerReceiver(new NetworkChangeReceiver(), ifilter);
    }

    /**
     * Implemented in native code; it only ever receives codes of 0 or above.
     */
    private static native void nativeSendConnectionType(int type);

    /**
     * A -1 result means the activity or the ConnectivityManager was missing, so nothing is sent in
     * that case.
     */
    static void SendConnectionType()
    {
        final int type = GetConnectionType();
        if(type != -1)
            nativeSendConnectionType(type);
    }

    // -1: unknown, 0: none, 1: wifi, larger values: mobile network kinds
    private static int GetConnectionType()
    {
        if(AppContext.mOwnerActivity == null) return -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mOwnerActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) return -1;
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // No active network reports 0 (none).
        if(info == null) return 0;

        // A Wi-Fi network that is not yet connected falls through to the final return and reports
        // 0.
        if(info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected())
        {
            return 1;
        }

        if(info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected())
        {
            int netType = info.getSubtype();
            // These codes are not ordered by speed or generation; for example, EDGE is 4 and EHRPD
            // is 12. The native side must use the same numbers. Unlisted subtypes, such as NR (5G),
            // GSM or NETWORK_TYPE_UNKNOWN, are still connected and give 16, as LTE does.
            switch(netType)
            {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return 12;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return 5;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return 6;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return 13;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return 7;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return 8;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return 9;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 14;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return 10;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 15;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 16;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return 11;
                default:
                    return 16;
            }
        }
        // Other transports, and Wi-Fi or mobile networks that are present but not connected,
        // report 0, the same as no network at all.
        return 0;
    }

    /**
     * In the browser path any exception, such as no app handling the Uri, is caught and dropped,
     * so the call quietly does nothing. The web-view path has no such guard.
     */
    public static void OpenURL(final String urlString, final boolean openInNativeBrowser)
    {
        if (openInNativeBrowser)
        {
            try
            {
                Uri uri = Uri.parse(urlString);

                AppContext.mOwnerActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            catch (Exception ignored)
            {
            }
        }
        else
            AppContext.mOwnerActivity.webManager.showWebView(urlString);

    }
}
