package com.android.vending.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.quanonia.application.BuildConfig;
import com.quanonia.application.KrmListeners;
import com.quanonia.lvl.R;

public class mLicenseCheckerCallback implements f {
	/**
	 * All state is static and shared by the launcher, every callback instance and the lifecycle
	 * listener. Each entry point fills it from KrmListeners.GetActivity() while it is still null.
	 */
	private static Activity sActivity;
	private static e mChecker;

	/**
	 * With no activity available this returns before any checker is built, and sActivity stays
	 * null, so a later call tries again.
	 */
	public static void LaunchLicenseVerification() {
		if (null == sActivity)
			sActivity = KrmListeners.GetActivity();

		if (null == sActivity)
			return;

		mLicenseCheckerCallback handler = new mLicenseCheckerCallback();
		String deviceId = Settings.Secure.getString(sActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Replace with the app's own random salt
		byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		m policy = new m(sActivity, new AESObfuscator(SALT, sActivity.getPackageName(), deviceId));
		mChecker = new e(sActivity, policy, BuildConfig.PUBLIC_KEY);
		// The handler is a fresh instance, but since its fields are static it still reaches the
		// same sActivity and mChecker.
		mChecker.a(handler);

		// Application lifecycle callbacks fire for every activity of the app, so mChecker.a() runs
		// whenever any activity is destroyed, not only sActivity.
		sActivity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
	}

    @Override
    public final void a() {
    }

    /**
     * The reason code is appended to the dialog title. Dialog and view work is posted with
     * runOnUiThread because Android views may only be touched on the UI thread. If no activity can
     * be found, the callback is dropped.
     */
    @Override
    public final void a(final int reason) {
		if (null == sActivity)
			sActivity = KrmListeners.GetActivity();

		if (null != sActivity)
			sActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Not licensed: hide the game view and let the user exit.
					KrmListeners.GetFrameLayout().setVisibility(View.GONE);

					new AlertDialog.Builder(sActivity, android.R.style.Theme_Material_Dialog_Alert)
						.setIcon(KrmListeners.GetIcon())
						.setCancelable(false)
						.setTitle(sActivity.getResources().getString(R.string.error_dialog_title) + " reason: " + reason)
						.setMessage(sActivity.getResources().getString(R.string.gamehelper_license_failed))
						.setPositiveButton(sActivity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
					 		@Override
							public void onClick(DialogInterface dialog, int button) {
							    sActivity.finish();
							}
						}).show();
				}
			});
    }

    /**
     * Same flow as a(int), with errorCode in the title. When GetFrameLayout returns null, nothing
     * is hidden and no dialog is shown.
     */
    @Override
    public final void b(final int errorCode) {
		if (null == sActivity)
			sActivity = KrmListeners.GetActivity();

		if (null != sActivity)
			sActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// License check error: hide the game view and let the user exit.
					FrameLayout l = KrmListeners.GetFrameLayout();
					if (null != l) {
						l.setVisibility(View.GONE);

						new AlertDialog.Builder(sActivity, android.R.style.Theme_Material_Dialog_Alert)
								.setIcon(KrmListeners.GetIcon())
								.setCancelable(false)
								.setTitle(sActivity.getResources().getString(R.string.error_dialog_title) + " errorCode: " + errorCode)
								.setMessage(sActivity.getResources().getString(R.string.gamehelper_license_failed))
								.setPositiveButton(sActivity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int button) {
										sActivity.finish();
									}
								}).show();
					}
				}
			});
    }

	static final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
		@Override
		public final void onActivityCreated(final Activity activity, final Bundle icicle) {
		}

		@Override
		public final void onActivityStarted(final Activity activity) {
		}

		@Override
		public final void onActivityResumed(final Activity activity) {
		}

		@Override
		public final void onActivityPaused(final Activity activity) {
		}

		@Override
		public final void onActivityStopped(final Activity activity) {
		}

		@Override
		public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {
		}

		@Override
		public final void onActivityDestroyed(final Activity activity) {
			mChecker.a();
		}
	}
}
