// Stand-in for Google Play services' GoogleApiAvailability, with the calls that
// NotificationsUtils.PushRegisterReceiver makes: Play services count as available when the package
// manager finds their package installed and enabled, and the error dialog is a plain one.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleApiAvailability
{
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    // ConnectionResult's codes for these answers.
    private static final int SUCCESS = 0, SERVICE_MISSING = 1, SERVICE_DISABLED = 3;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return info.enabled ? SUCCESS : SERVICE_DISABLED;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return SERVICE_MISSING;
        }
    }

    /** Missing or disabled services are the user's to install or enable. */
    public boolean isUserResolvableError(int errorCode)
    {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener)
    {
        String message = errorCode == SERVICE_MISSING
                ? "This app needs Google Play services, which are not installed on this device."
                : "This app needs Google Play services, which are turned off on this device.";
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
