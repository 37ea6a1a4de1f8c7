/*
 * Builds and posts status-bar notifications from a Bundle holding a title, a message and a request
 * code. Tapping one routes back to a fixed activity with the given category attached, so
 * ProcessIntent can tell local notifications from push ones. GenerateRequestCode turns message
 * identifiers into the int id that both the PendingIntent and the posted notification use. Push
 * setup shares one cached Activity: InitFirebase initialises Firebase from its application
 * context, and PushRegisterReceiver checks Google Play services on that activity's UI thread.
 * Three public static long fields hold values handed in through their setters.
 */
package com.quanonia.social;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.quanonia.application.KrmListeners;
import com.quanonia.shared_module.BuildConfig;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class NotificationsUtils {

    public static String LocalNotifCategory = "com.quanonia.social.LocalNotification";
    public static String PushNotifCategory = "com.quanonia.social.PushNotification";

	public static long mPushRegisterSyncCall = 0;
	public static long LocalReceiveResultSyncCall = 0;
	public static long PushReceiveResultSyncCall = 0;
	
	private static Activity sActivity = null;
	
	public static void ProcessIntent(Intent intent) {
		
        // Both notification categories are recognised, but their reception is not acknowledged.
        if (intent.hasCategory(NotificationsUtils.LocalNotifCategory))
        {
        }
        else if (intent.hasCategory(NotificationsUtils.PushNotifCategory))
        {
        }
	}

	
	public static void GenerateNotification(Context context, Bundle extra, String category) {
		
		int iconID = KrmListeners.GetNotificationIcon();
				
		String title = extra.getString("title");
		String msg = extra.getString("message");
		// A missing requestcode key yields 0. The value is both the PendingIntent request code and
		// the notification id, so an equal code replaces an earlier notification and, through
		// FLAG_UPDATE_CURRENT, its extras.
		int requestCode = extra.getInt("requestcode");
		
		Intent notificationIntent = new Intent(context, KrmListeners.GetClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addCategory(category);
		notificationIntent.putExtras(extra);
		// setClassName replaces the component set from KrmListeners.GetClass(), so the tap always
		// targets the activity named in BuildConfig.
		notificationIntent.setClassName(BuildConfig.RESOURCES_PACKAGE_NAME, BuildConfig.ACTIVITY_NAME);

		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = BuildConfig.RESOURCES_PACKAGE_NAME;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null)
		{
			KrmListeners.GetNotificationChannel();
		}
		
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

		builder.setSmallIcon(iconID, 0);
		
		builder.setContentTitle(title)
				.setContentText(msg)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

		// Default sound and vibration.
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		// Tapping the notification opens the game and dismisses it.
		builder.setAutoCancel(true);
		
		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		
		nm.notify(requestCode, notification);
	}

	/**
	 * Different splits of the same text collide: ("a","bc","x") and ("ab","c","x") both hash
	 * "abcx". The unsigned 32-bit CRC is cast to int, so values above Integer.MAX_VALUE come out
	 * negative, and getBytes() uses the platform default charset.
	 */
	public static int GenerateRequestCode(String senderId, String msgId, String messageType) {
		// Request code derived from a CRC32 of the concatenated arguments
		String requestString = senderId + msgId + messageType;
		byte[] bytes = requestString.getBytes();
		
		Checksum checksum = new CRC32();
		checksum.update(bytes, 0, bytes.length);
		return (int)checksum.getValue();
	}

	public static void SetPushRegisterSyncCall(long callResult) {
	    mPushRegisterSyncCall = callResult;
	}
	
	public static void SetLocalReceiveSyncCall(long callResult) {
		LocalReceiveResultSyncCall = callResult;
	}
	
	public static void SetPushReceiveSyncCall(long callResult) {
		PushReceiveResultSyncCall = callResult;
	}
	
	public static void InitFirebase() {
		try {
			FirebaseApp.initializeApp(KrmListeners.GetActivity().getApplicationContext());
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public static void PushRegisterReceiver() {
		// The activity is fetched once and cached, and later calls reuse it even if KrmListeners
		// would now return another one.
		if (null == sActivity)
			sActivity = KrmListeners.GetActivity();

		if (null != sActivity) {
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// make sure that the device has the google play services installed
					GoogleApiAvailability api = GoogleApiAvailability.getInstance();
					int status = api.isGooglePlayServicesAvailable(sActivity);
					// Dialogs have to be shown on the UI thread, hence runOnUiThread. A SUCCESS
					// status is not user-resolvable, so no dialog appears when the services are
					// present.
					if (api.isUserResolvableError(status)) {
						Dialog dialog = api.getErrorDialog(sActivity, status, 0, null);
						dialog.show();
					}
				}
			});
		}
	}


	public static void PushUnregisterReceiver() {
		// nothing to do here
	}
}
