/*
 * Runs the native engine's activity. onCreate probes the obb folder to decide whether storage
 * permissions must be requested, sets up the full-screen window and managers, then either requests
 * permissions or calls onPermissionsChecked, which checks the expansion file and reports to the
 * native side through nativePermissionCheckedOk and nativeDataOk. Key, touch, joystick and sensor
 * events become Input calls, and a three-valued dispatch result decides whether NativeActivity
 * also handles them. REQUEST_PERMISSION_RESULT is shared by onRequestPermissionsResult and
 * AskForPermissionsSync, which can block a worker thread until an answer arrives. Lifecycle and
 * focus callbacks pause and resume audio, sensors, input-device tracking and video.
 */
package com.quanonia.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quanonia.karisma.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the native engine and also receives sensor readings and permission answers. Input,
 * listener and lifecycle calls are forwarded to Input, KrmListeners and AppContext.
 */
public class MainActivity extends NativeActivity implements SensorEventListener, ActivityCompat.OnRequestPermissionsResultCallback
{	
	/**
	 * Request code for the app details settings screen opened from the permission dialog;
	 * onActivityResult uses it to recheck pendingPermissions.
	 */
	private static final int REQUEST_APP_SETTINGS = 166;
	/**
	 * 0 while a request is unanswered, 1 when granted, and -1 once a permission is denied or the
	 * request ends with no results. Volatile: AskForPermissionsSync polls it from another thread.
	 */
	public static volatile int REQUEST_PERMISSION_RESULT = 0;

    /**
     * Set in onCreate from the clipboard system service, so it is null before then.
     */
    public static ClipboardManager mClipboard;
	/**
	 * Reset by showErrorDialog before its dialog and read after the wait to choose return value 2.
	 */
	static boolean lIgnoreAll = false;
	/**
	 * Reset by showErrorDialog before its dialog and read after the wait to choose return value 1.
	 */
	static boolean lBreak = false;

    private static final int OBB_DOWNLOADER_RESULT = 5555;

    /**
     * Written last in onWindowFocusChanged; GetFocus and IsForeground both return it, so
     * foreground here means window focus.
     */
    public static boolean mHasFocus = true;
 
	/**
	 * Set in onCreate after super.onCreate, so GetActivity returns null until then.
	 */
	static private Activity myActivity = null;


	/**
	 * Created in onCreate; onActivityResult and onDestroy use its helper only when that helper is
	 * not null.
	 */
	public IAPManager iapManager;
	
	
	public WebManager webManager = null; 
	public VideoViewer videoViewer = null;

	public LinearLayout contentLayout;
	/**
	 * Set as the content view in onCreate and resized to AppContext.mWidth by mHeight in
	 * onWindowFocusChanged.
	 */
	public FrameLayout contentFrame;
	public FrameLayout overlayFrame;
	/**
	 * dispatchTouchEvent forwards every touch here while this container holds the video view.
	 */
	public FrameLayout videoContainer;

	/**
	 * Holds the device states, sensors and the backKeyHeld and isRotate flags used by the key,
	 * motion and sensor handlers.
	 */
	public Input input;

	public BluetoothManager bluetoothManager;

	/**
	 * Registered in onCreate and unregistered in onDestroy; any matching broadcast finishes the
	 * activity.
	 */
	BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			finish();
		}
	};

	public TextQueryManager textQueryManager;

	/**
	 * Called with false before storage permissions are requested in onCreate and with true from
	 * onPermissionsChecked.
	 */
	private native static void nativePermissionCheckedOk(boolean check);

    /**
     * Sent only once the expansion file is found, either from onPermissionsChecked or after the
     * downloader activity returns.
     */
    private native static void nativeDataOk();
	
	public static int GetIcon()
	{
		return R.mipmap.icon;
	}
	/**
	 * Reads a string from the meta-data of AppContext.mOwnerActivity's package; returns null when
	 * the package, the bundle or the key is absent, or when the value is not a string.
	 */
	public static String GetMetaData(String key)
	{
		String msg = null;
		try {
			ApplicationInfo ai = AppContext.mOwnerActivity.getPackageManager().getApplicationInfo(AppContext.mOwnerActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			// metaData is null when the application declares no meta-data at all
			if (aBundle != null)
				msg = aBundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			// package not found, no meta-data
		}
		 return msg;
	}

	public static int GetNotificationIcon()
	{
		return R.drawable.notification_icon;
	}
	public static int GetAppName()
	{
		return R.string.app_name;
	}
	/**
	 * Returns the owner activity's contentFrame, which stays null until that activity's onCreate
	 * has built it.
	 */
	public static FrameLayout GetFrameLayout()
	{
		return AppContext.mOwnerActivity.contentFrame;
	}
	public static Class<?> GetClass()
	{
		return MainActivity.class;
	}
	public static Activity GetActivity()
   	{
   		return myActivity;
   	}

	public static boolean GetFocus()
	{
		return mHasFocus;
	}

	public static boolean IsForeground()
	{
		return mHasFocus;
	}
	

	public static boolean IsMultiThread()
	{
		return true;
	}
 	
	/**
	 * Listeners are asked in list order and the first one returning true consumes the event, so
	 * later ones are not called; an empty list gives false.
	 */
	static public boolean dispatchTouchToListeners(final MotionEvent event)
   	{
   		for( ITouchListener listener : KrmListeners.mTouchListeners )
   		{
			if( listener.onTouch(event) )
			{
				return true;
			}
   		}
   		
   		return false;

   	}

   	/**
   	 * Returns false in every case, so onKeyDown carries on with its own handling.
   	 */
   	static public boolean dispatchKeyDownToListeners(int keyCode, KeyEvent event)
   	{
		// the key listeners are walked but never consume the event
		for( Object listener : KrmListeners.mKeyListeners )
		{
		}

		return false;

   	}

   	/**
   	 * Shows a Quit dialog on the UI thread and then returns to the calling thread with 0, 1 or 2.
   	 * When okToIgnore is set, Continue takes the positive button's place and releases the latch.
   	 * Pressing Continue within the wait gives 0 unless lBreak or lIgnoreAll were set.
   	 */
   	public final int showErrorDialog(String msg, boolean okToQuit, boolean okToIgnore)
	{
		lIgnoreAll = false;
		lBreak = false;

		final String s = msg;
		final MainActivity activity = this;
		// Only Continue counts it down, so without okToIgnore the wait ends only by timeout or
		// interruption.
		final CountDownLatch latch= new CountDownLatch(1);
		final boolean canIgnore = okToIgnore;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( activity ).setMessage( s )
						.setPositiveButton( "Quit", new DialogInterface.OnClickListener()
						{
							public void onClick( final DialogInterface dialog, final int id )
							{
								activity.quitApp() ;
							}
						}
						) .setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							public void onCancel( final DialogInterface dialog )
							{
								activity.quitApp() ;
							}
						}
						);

				if ( canIgnore )
				{
					// An AlertDialog has a single positive button, so this replaces Quit;
					// cancelling the dialog still quits.
					builder.setPositiveButton( "Continue", new DialogInterface.OnClickListener()
						{
							public void onClick( final DialogInterface dialog, final int id )
							{
								latch.countDown();
							}
						}
				);

				}

				builder.show();
			}
		}
		) ;

		// Before native init is done the caller does not wait at all and goes straight to the flag
		// checks, normally returning 0 while the dialog is still open.
		if (AppContext.mKarismaInitDone)
		{
			try {
				// A timeout returns 2 while the dialog stays on screen; an interruption is
				// swallowed and falls through to the flag checks.
				if (!latch.await(2, TimeUnit.SECONDS))
					return 2;
			} catch (final InterruptedException e) {}
		}

		if (lBreak)
			return 1;

		if (lIgnoreAll)
			return 2;

		return 0;
	}

	public static boolean isGranted(final String permission)
    {
        if (ContextCompat.checkSelfPermission(AppContext.mOwnerActivity, permission) != PackageManager.PERMISSION_GRANTED )
            return false;
        return true;
    }

	/**
	 * Checks every entry without stopping at the first refusal; an empty array gives true.
	 */
	public static boolean isGranted(final String[] permissions)
	{
		boolean granted = true;
		for (String permission : permissions)
			granted &= isGranted(permission);
		return granted;
	}
	
	/**
	 * Below API 23 permissions are granted at install, so this returns true. Otherwise, when any
	 * permission is missing, it resets REQUEST_PERMISSION_RESULT, posts the request to the main
	 * looper and, on a worker thread after native init, polls until onRequestPermissionsResult
	 * sets the flag. On the main thread or before init it does not wait; because the flag was just
	 * reset to 0, it then normally returns false.
	 */
	static public boolean AskForPermissionsSync( final String[] permissions )
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

        if (!isGranted( permissions ))
        {
        	REQUEST_PERMISSION_RESULT = 0;
        	new Handler( AppContext.mOwnerActivity.getMainLooper() ).post( new Runnable()
        	{        		
           	    public void run()
           	    {
           	        ActivityCompat.requestPermissions( AppContext.mOwnerActivity, permissions, GET_PERMISSION_REQUEST_ID );
           	    }
        	});


        	 // wait for the answer unless we are on the main thread
        	 if( Looper.myLooper() != Looper.getMainLooper() && AppContext.mKarismaInitDone )
        	 {
        		 // Polls every 100 ms with no timeout, so only onRequestPermissionsResult setting
        		 // 1 or -1 ends the loop.
        		 while( REQUEST_PERMISSION_RESULT == 0 )
        		 {
             		try
    				 {
    					Thread.sleep(100);
    				 }
    				 catch(Exception e)
    				 {}        			 
        		 }
        	 }
        	if( REQUEST_PERMISSION_RESULT == 1 )
        		return true;
        	else
        		return false;
        }
       
      return true;  
	}

 	/**
 	 * Cleared by ExitDialogRunnable when its dialog is answered No or cancelled.
 	 */
 	boolean exitDialogShown = false;
	/**
	 * Created as a field initializer, so the runnable exists before onCreate runs.
	 */
	final Runnable showExitAlert = new ExitDialogRunnable(this);


	
	/**
	 * Request code used by AskForPermissionsSync; onRequestPermissionsResult handles results
	 * without checking the code.
	 */
	public static int GET_PERMISSION_REQUEST_ID;

	/**
	 * Storage permissions that onCreate decided to request. A denial shows the settings dialog
	 * only for entries listed here, and the settings return path removes entries once they are
	 * granted.
	 */
	ArrayList<String> pendingPermissions = new ArrayList<String>();

	/**
	 * Each permission is added at most once, so repeated calls leave no duplicates.
	 */
	private void addStoragePermissions() {
		if (!pendingPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
			pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		if (!pendingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * When the expansion file is missing, the downloader activity is started with request code
	 * OBB_DOWNLOADER_RESULT and false is returned; onActivityResult checks again when it comes
	 * back. When the file is present, true is returned and the caller tells the native side the
	 * data is ready.
	 */
	private boolean checkObbFile() {
		// The expected name is "main." followed by the OBB_VERSION_CODE, the package name and
		// ".obb"; version 12, for example, gives "main.12." then the package name then ".obb".
		if (!KrmListeners.ObbDoesFileExist(this, "main." + BuildConfig.OBB_VERSION_CODE + "." + this.getPackageName() + ".obb", -1, false)) {

			Intent intent = new Intent(this, KrmListeners.GetOBBDownloaderActivityClass() );
			startActivityForResult(intent, OBB_DOWNLOADER_RESULT);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Walks the results in order. A grant sets the flag to 1 only while it is still 0 or 1, so an
	 * earlier denial keeps -1. A denial sets -1, and if the permission is in pendingPermissions it
	 * shows the settings dialog and returns before onPermissionsChecked, so startup resumes later
	 * from onActivityResult. Example: granted then denied for a permission not in
	 * pendingPermissions gives 1, then -1, and onPermissionsChecked still runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		for (int i = 0; i < grantResults.length; i++) {
			if (PackageManager.PERMISSION_GRANTED != grantResults[i])
			{
				// The permissions may or may not be in the list of permissions to request. Only show
				// dialog if they are.
				if (pendingPermissions.contains(permissions[i])) {
					// A waiting AskForPermissionsSync ends with the denial.
					REQUEST_PERMISSION_RESULT = -1;
					showPermissionDialog();
					return;
				}
				else {
					REQUEST_PERMISSION_RESULT = -1;
				}
			}
			else if (REQUEST_PERMISSION_RESULT == 0 || REQUEST_PERMISSION_RESULT == 1) {
				REQUEST_PERMISSION_RESULT = 1;
			}
		}
		// An interrupted request has no results: a waiting AskForPermissionsSync ends refused.
		if (grantResults.length == 0)
			REQUEST_PERMISSION_RESULT = -1;

		onPermissionsChecked();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OBB_DOWNLOADER_RESULT) {
			if (checkObbFile()) {
				nativeDataOk();
				setImmersiveMode();
			}
		} else if (REQUEST_APP_SETTINGS == requestCode) {
			// Iterates backwards so removing index i does not shift the entries still to be
			// checked.
			for (int i = pendingPermissions.size() - 1; i >= 0; i--)
				if (isGranted(pendingPermissions.get(i)))
					pendingPermissions.remove(i);
			if (pendingPermissions != null && pendingPermissions.size() > 0)
				showPermissionDialog();
			else
				onPermissionsChecked();
			return;
		}

	    IAPManager manager = this.iapManager;
	    
	    if (manager.helper != null)
	    {
	    	manager.helper.onActivityResult(requestCode, resultCode, data);
	    }
	    
	    for( final IActivityListener activityListener : KrmListeners.mActivityListeners )
	    {
	    	activityListener.onActivityResult(requestCode, resultCode);
		}
	}
		
	/**
	 * Reads the real display size only on API 17 and later; on older versions the Point stays at
	 * 0, 0 and that is reported. The two values are swapped so the width is the larger, e.g. 1080
	 * by 2340 becomes 2340 by 1080.
	 */
	public final void updateScreenSize()
   	{
   		
		Display display = getWindowManager().getDefaultDisplay();
      	Point size = new Point();
       
		int screenWidth = 0;
		int screenHeight = 0;
      	try
      	{
      	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      	    {
      	        display.getRealSize(size);
      	    }
      	    screenWidth = size.x;
      	    screenHeight = size.y;
      	}
      	catch (NoSuchMethodError e)
      	{
      	}		
 
		// always report the landscape size
		if(screenWidth < screenHeight)
		{
			int tmp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = tmp;
		}
		    
		AppContext.SetWidthHeightScreen(screenWidth, screenHeight);	
   	}
	
	/**
	 * Pauses playback and recording before finish(); onDestroy then ends the process with
	 * System.exit(0).
	 */
	public final void quitApp()
   	{      
		if( AudioThread != null ) 
		{
            AudioThread.PauseSound();
		}
		if( AudioInThread != null )
		{
            AudioInThread.PauseRecord();
		}
		finish();        	      
   	}
	@SuppressLint("ObsoleteSdkInt")
	public final void setImmersiveMode()
   	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
		   View decorView = getWindow().getDecorView();
		   int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		   decorView.setSystemUiVisibility(uiOptions);
		}
   	}
	
	/**
	 * Not set by this class, so every use here checks for null first.
	 */
	public AudioThread AudioThread;	
	public AudioInThread AudioInThread;	

	/** Called when the activity is first created. */
	@SuppressLint("ObsoleteSdkInt")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			// check for storage permissions by checking if it is possible to write to the obb folder
			File obbFolder = getObbDir();
			File checkFile = new File(obbFolder, "obb_folder_check.txt");
			// Both steps must succeed; a leftover probe file makes createNewFile return false,
			// which also counts as missing write access.
			if (!checkFile.createNewFile() || !checkFile.delete()) {
				addStoragePermissions();
			}
		} catch (Exception e) {
			addStoragePermissions();
		}

		File extStorageDir = getExternalFilesDir(null);

		// Keep the screen on and use full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AppContext.init(this);
		AppContext.nativeSendLogParams(false);

		// Window features must be requested before setContentView, which comes further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Use full screen space on a notched display
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}

    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	myActivity = this;
    	mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    	
    	input = new Input(this);
		this.textQueryManager = new TextQueryManager();
    	
    	// Only contentFrame becomes the content view; the other layouts are created here but not
    	// attached here.
    	contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
    	
    	contentFrame = new FrameLayout(this);
    	overlayFrame = new FrameLayout(this);
    	videoContainer = new FrameLayout(this);

		setContentView(contentFrame);

        iapManager = new IAPManager();
        
        webManager = new WebManager(this);
       
        videoViewer = new VideoViewer( this );
        
    	// The action is the package name plus ".action.SHUTDOWN", so each app listens only for its
    	// own shutdown broadcast.
    	registerReceiver(shutdownReceiver, new IntentFilter(this.getApplicationContext().getPackageName() + ".action.SHUTDOWN"));

		NetworkUtils.RegisterNetworkReceiver();
		updateScreenSize();
    	
 		KrmListeners.LaunchLVL();
		
        Resources activityRes = getBaseContext().getResources();
        Configuration activity_config = activityRes.getConfiguration();
        Context applicationContext = getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        	applicationContext.createConfigurationContext(activity_config);
    	else
    		applicationContext.getResources().updateConfiguration(activityRes.getConfiguration(), applicationContext.getResources().getDisplayMetrics());

		// Stays false until onPermissionsChecked sets it, including while a permission request is
		// pending.
		AppContext.permissionsChecked = false;

		// On API 23 and later, when storage permissions are still needed, the native side is told
		// false first and startup waits for onRequestPermissionsResult; in all other cases
		// onPermissionsChecked runs at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Get storage permissions if didn't have them before
			if (pendingPermissions.size() > 0) {

				nativePermissionCheckedOk(false);

				String[] permissionsArray = new String[pendingPermissions.size()];
            	ActivityCompat.requestPermissions(this,
                        pendingPermissions.toArray(permissionsArray),
                        111);

        	} else {
        		onPermissionsChecked();
        	}
    	}
		else {
        	onPermissionsChecked();
    	}
		verifyInstaller();

		// Shows an empty dialog with transparent bars and background and no dimming, dismissed
		// 3500 ms later by a handler created on the main thread.
		AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)

						.setMessage("")

				.show();
		if (alertDialog!=null)
		{
			if (alertDialog.getWindow()!=null) {
				alertDialog.getWindow().setNavigationBarColor(Color.TRANSPARENT);
				alertDialog.getWindow().setStatusBarColor(Color.TRANSPARENT);
				alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				alertDialog.getWindow().setDimAmount(0);
			}
			new Handler().postDelayed(new Runnable() {
				public void run() {
					alertDialog.dismiss();
				}
			}, 3500L);
		}

    }

	/**
	 * checkObbFile runs first and may launch the downloader, but the permission check is still
	 * reported as done; nativeDataOk and immersive mode follow only when the file exists,
	 * otherwise later from onActivityResult.
	 */
	private void onPermissionsChecked() {
		boolean obbFileExists = checkObbFile();

		nativePermissionCheckedOk(true);
		AppContext.permissionsChecked = true;

		if (obbFileExists) {
			nativeDataOk();

			setImmersiveMode();
		}
	}

	private void showPermissionDialog() {
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
				.setIcon(R.mipmap.icon)
				.setCancelable(false)
				.setTitle(R.string.permission_title)
				.setMessage(getString(R.string.permission_needed).replace("@string/APP_NAME", getString(R.string.app_name)))
				.setPositiveButton(R.string.app_configuration,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Open Android settings app for your app
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package",
										getApplicationContext().getPackageName(), null);
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_APP_SETTINGS);
							}
						})
				.show();
	}

	/**
	 * Read-only media also counts as available; any other state, such as removed or unmounted,
	 * gives false.
	 */
	public static boolean hasStorage() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			return true;
		} 
		return false;
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event)
	{
		dispatchKeyDownToListeners(keyCode, event);
		Input.EDispatchResult result;
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			result = Input.EDispatchResult.TRUE;
		}
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_START)
		{
			Input.sendKeyEvent(0, keyCode);
			result = Input.EDispatchResult.TRUE;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// While a video is being reproduced, back is not consumed. Otherwise alt+back is sent
			// as a B press, and plain back moves the task to the background when
			// Input.userInteraction is set, notifies Input and the web manager, and marks the key
			// as held for keyboard sources or below API 16.
			if (!VideoViewer.isVideoReproducing())
			{
				if (event.isAltPressed())
				{
					Input.sendKeyEvent(0, KeyEvent.KEYCODE_B);
				}
				else
				{
					if (Input.userInteraction)
					{
						moveTaskToBack(true);
					}
					Input.onBackPressed();
					webManager.handleBackKey();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || event.getSource() == InputDevice.SOURCE_KEYBOARD)
					{
						// While backKeyHeld is set, other keys are dropped until onKeyUp clears it
						// on back release.
						input.backKeyHeld = true;
					}
				}
				result = Input.EDispatchResult.TRUE;
			}
			else
			{
				result = Input.EDispatchResult.FALSE;
			}
		}
		else if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			// other keys are ignored while the back key is held
			if (!input.backKeyHeld)
			{
				// With userInteraction set, gamepad B also moves the task to the background before
				// the key is forwarded.
				if (Input.userInteraction && keyCode == KeyEvent.KEYCODE_BUTTON_B)
				{
					moveTaskToBack(true);
				}
				Input.sendKeyEvent(0, keyCode);
			}
			result = Input.EDispatchResult.TRUE;
		}
		else
		{
			// restore the immersive mode after the volume panel
			AppContext.mOwnerActivity.getWindow().getDecorView().postDelayed(new Runnable()
			{
				public void run()
				{
					setImmersiveMode();
				}
			}, 500L);
			result = Input.EDispatchResult.FALSE;
		}

		switch (result) 
		{
			case FALSE:
				break;
			case TRUE:
				return true;
			case SUPER:     
				return super.onKeyDown(keyCode, event);
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Input.EDispatchResult result;
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			result = Input.EDispatchResult.TRUE;
		}
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_START)
		{
			Input.sendKeyEvent(1, keyCode);
			result = Input.EDispatchResult.TRUE;
		}
		else if (keyCode != KeyEvent.KEYCODE_BACK)
		{
			Input.sendKeyEvent(1, keyCode);
			result = Input.EDispatchResult.SUPER;
		}
		else
		{
			if (event.isAltPressed())
			{
				Input.sendKeyEvent(1, KeyEvent.KEYCODE_B);
			}
			else if (!VideoViewer.isVideoPlaying())
			{
				Input.onBackReleased();
				input.backKeyHeld = false;
			}
			result = Input.EDispatchResult.TRUE;
		}

		switch (result) 
		{
			case FALSE:
				break;
			case TRUE:
				return true;
			case SUPER:     
				return super.onKeyUp(keyCode, event);
			default:
				break;
		}
		return false;
	}

	@Override
	public void onBackPressed()
	{
		Input.onBackPressed();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		switch (Input.onKeyLongPress(keyCode)) 
		{
			case FALSE:
				break;
			case TRUE:
				return true;
			case SUPER:     
				return super.onKeyLongPress(keyCode, event);
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onSearchRequested()
	{
		return true;
	}

	@Override
	public boolean dispatchGenericMotionEvent (MotionEvent event)
	{
		Input.EDispatchResult result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			if (Input.isJoystick(event.getSource()) && event.getAction() == MotionEvent.ACTION_MOVE)
			{
				final Input.InputDeviceState state = input.getDeviceState(event.getDeviceId());
				if (state != null)
				{
					// AXIS_X and AXIS_Z are kept until their AXIS_Y or AXIS_RZ partner is read
					float pendingX = 0.0f;
					// X and Y go out as stick 0 and Z and RZ as stick 1; triggers use 2 and 3 with
					// y 0. For example X=0.5 followed by Y=-0.2 sends (0.5, -0.2, 0, "AXIS_LPAD").
					// If Y comes before X in state.axes, the pair is sent with x 0.
					for (int k = 0; k < state.axes.length; k++)
					{
						final int axis = state.axes[k];
						final float value = event.getAxisValue(axis);
						state.values[k] = value;

						if (MotionEvent.axisToString(axis).compareTo("AXIS_X") == 0
								|| MotionEvent.axisToString(axis).compareTo("AXIS_Z") == 0)
						{
							pendingX = value;
						}
						else if (MotionEvent.axisToString(axis).compareTo("AXIS_Y") == 0)
						{
							Input.nativeOnJoystickEvent(pendingX, value, 0, "AXIS_LPAD");
							pendingX = 0.0f;
						}
						else if (MotionEvent.axisToString(axis).compareTo("AXIS_RZ") == 0)
						{
							Input.nativeOnJoystickEvent(pendingX, value, 1, "AXIS_RPAD");
							pendingX = 0.0f;
						}
						else if (MotionEvent.axisToString(axis).compareTo("AXIS_LTRIGGER") == 0)
						{
							Input.nativeOnJoystickEvent(value, 0.0f, 2, MotionEvent.axisToString(axis));
							pendingX = 0.0f;
						}
						else if (MotionEvent.axisToString(axis).compareTo("AXIS_RTRIGGER") == 0)
						{
							Input.nativeOnJoystickEvent(value, 0.0f, 3, MotionEvent.axisToString(axis));
							pendingX = 0.0f;
						}
					}

					// the row texts are computed but not displayed
					final Input.SummaryAdapter adapter = input.summaryAdapter;
					// The summary rows are rebuilt on every move event: general heading, device,
					// axis heading, a row per axis, key heading, a row per tracked key.
					adapter.items.clear();
					adapter.items.add(adapter.generalHeading);
					state.device.getName();
					adapter.items.add(adapter.deviceColumn);
					adapter.items.add(adapter.axisHeading);
					final int axisCount = state.axes.length;
					for (int k = 0; k < axisCount; k++)
					{
						final int axis = state.axes[k];
						// The masks keep axis rows and key rows apart in adapter.itemsById. For
						// example, axis 1 becomes 0xc01 and key code 96 becomes 0x1060.
						final int rowId = axis | 0xc00;
						Input.SummaryAdapter.TextColumn column = (Input.SummaryAdapter.TextColumn) adapter.itemsById.get(rowId);
						// A row is created once per id and reused from itemsById on later events.
						if (column == null)
						{
							MotionEvent.axisToString(axis);
							column = new Input.SummaryAdapter.TextColumn(rowId);
							adapter.itemsById.put(rowId, column);
						}
						Float.toString(state.values[k]);
						adapter.items.add(column);
					}
					adapter.items.add(adapter.keyHeading);
					final int keyCount = state.keyStates.size();
					for (int k = 0; k < keyCount; k++)
					{
						final int keyCode = state.keyStates.keyAt(k);
						final int rowId = keyCode | 0x1000;
						Input.SummaryAdapter.TextColumn column = (Input.SummaryAdapter.TextColumn) adapter.itemsById.get(rowId);
						if (column == null)
						{
							KeyEvent.keyCodeToString(keyCode);
							column = new Input.SummaryAdapter.TextColumn(rowId);
							adapter.itemsById.put(rowId, column);
						}
						adapter.items.add(column);
					}
					adapter.notifyDataSetChanged();
				}
			}
			result = Input.EDispatchResult.SUPER;
		}
		else
		{
			result = Input.EDispatchResult.FALSE;
		}

		switch (result) 
		{
			case FALSE:
				break;
			case TRUE:
				return true;
			case SUPER:     
				return super.dispatchGenericMotionEvent( event );
			default:
				break;
		}
		return false;
	}

	/**
	 * Always returns true and never calls super, so views below never receive touches by this
	 * path. Touches not consumed by a listener become an Input.onTouchEvent call per pointer, with
	 * coordinates scaled by AppContext.mScaleFactor.
	 */
	@Override
	public boolean dispatchTouchEvent (MotionEvent event)
	{
		int cancelTouch = 0; 

		// touches inside a visible video go to the video only
		// While the video view is in the container, every touch is also passed to the container. A
		// touch strictly inside the video rectangle stops there; one on the edge or outside still
		// reaches the listeners and the engine.
		if( videoContainer.indexOfChild( videoViewer.videoView ) >= 0 )
		{
			videoContainer.dispatchTouchEvent(event);
			if( event.getX() > videoViewer.posX
					&& event.getX() < videoViewer.posX + videoViewer.width
					&& event.getY() > videoViewer.posY
					&& event.getY() < videoViewer.posY + videoViewer.height )
			{
				cancelTouch = 1;
			}
		}
		   
		if( cancelTouch == 0 )
		{
		   if( dispatchTouchToListeners( event ) )
		    	return true;
		   
		   final int action = event.getAction();
			final int actionCode = action & MotionEvent.ACTION_MASK;
			final int pointIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			// Type codes passed to Input: 1 for down, 2 for up or cancel, 3 for move and anything
			// else.
			int source_type = 3; 
			
	        switch (actionCode) 
	        {
	        	case MotionEvent.ACTION_DOWN:
	        	case MotionEvent.ACTION_POINTER_DOWN:
	                source_type = 1;
	                break;
	        	case MotionEvent.ACTION_CANCEL:
	        	case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					source_type = 2;
	                break;
	            case MotionEvent.ACTION_MOVE:
	            case MotionEvent.ACTION_OUTSIDE:
	            default:
	            	source_type = 3;
	                break;
	        }
	        
	        // Only the pointer at the action index gets the down or up type; all others are
	        // reported as 3. A second finger going down at index 1 sends 3 for pointer 0 and 1 for
	        // pointer 1.
	        for( int i=0; i<event.getPointerCount(); i++ )
	        {
	        	Input.onTouchEvent(i==pointIndex?source_type:3,
	        			event.getX(i)*AppContext.mScaleFactor, 
	        			event.getY(i)*AppContext.mScaleFactor, 
	        			event.getPointerId(i) );
	        }

			return true; 
		}
			
	
		return true;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if ( newConfig.navigationHidden == android.content.res.Configuration.NAVIGATIONHIDDEN_NO )
		{
			Input.setKeyboardVisible(0);
		}		
		else
		if ( newConfig.navigationHidden == android.content.res.Configuration.NAVIGATIONHIDDEN_YES )
		{
			Input.setKeyboardVisible(1);
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1)
	{
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
    {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		{
			float x;
			float y;
			float z;
			if (input.isRotate)
			{
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];
			}
			else
			{
				x = -event.values[0];
				y = -event.values[1];
				z = event.values[2];
			}
			Input.onAccelerationEvent(x, y, z);
			return;
		}
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION)
		{
			// the roll decides whether the acceleration axes are flipped
			float roll = event.values[2];
			// The gap between 20 and -10 keeps the state steady: rotation is turned off at a roll
			// of 20 or more and on below -10, and rolls in between keep the current state.
			if (roll >= 20.0f && input.isRotate)
			{
				input.isRotate = false;
				return;
			}
			if (roll < -10.0f && !input.isRotate)
			{
				input.isRotate = true;
			}
		}
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		
	}
	@Override
	protected void onPause() {
		if(AudioThread != null) 
		{
  		  	AudioThread.PauseSound();
		}
		if(AudioInThread != null)
		{
  		  	AudioInThread.PauseRecord();
		}
	 

	    if( input.useAccelerometer )
        {
          input.sensorManager.unregisterListener(input.context, input.accelerometer);
          input.sensorManager.unregisterListener(input.context, input.orientationSensor);
        }
				
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			input.inputManager.unregisterInputDeviceListener(input.deviceListener);
		}
	
		// no listener callback on pause
		for( Object activityListener : KrmListeners.mActivityListeners )
	    {
		}

		if( videoViewer.videoView != null )
		{
			videoViewer.videoView.stopPlayback();
		}
		
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Sensors are registered only when input.useAccelerometer is set; on API 16 and later
		// getDeviceState is called for each connected device id after the device listener is
		// registered.
		super.onResume();
		if(AudioThread != null) 
		{
			AudioThread.ResumeSound();
		}
		if(AudioInThread != null) 
		{
			AudioInThread.ResumeRecord();
		}
		
		if( input.useAccelerometer )
        {
          input.sensorManager.registerListener(input.context, 
      	   input.accelerometer,
      	   SensorManager.SENSOR_DELAY_NORMAL);
      	   
          input.sensorManager.registerListener(input.context, 
       	   input.orientationSensor,
       	   SensorManager.SENSOR_DELAY_NORMAL);       	   
        }
	
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			input.inputManager.registerInputDeviceListener(input.deviceListener, null);

			final int[] devids = input.inputManager.getInputDeviceIds();
			for (final int devid : devids) {
				input.getDeviceState(devid);
			}
		}

		if( videoViewer.videoView != null )
		{
			videoViewer.videoView.start();
		}

		// no listener callback on resume
		for( Object activityListener : KrmListeners.mActivityListeners )
	    {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// no listener callback on save
		for( Object activityListener : KrmListeners.mActivityListeners )
		{
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		// Each listener gets onStop after the platform's onStop has run.
		for( final IActivityListener activityListener : KrmListeners.mActivityListeners )
	    {
	    	activityListener.onStop();
		}
	}
	@Override
	public void onStart() {

		super.onStart();
		for( final IActivityListener activityListener : KrmListeners.mActivityListeners )
		{
			activityListener.onStart();
		}
	
   	}
	
	@Override
	public void onLowMemory() {
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		KrmListeners.ProcessNotificationsIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		this.unregisterReceiver(shutdownReceiver);
		
		final IAPManager iapLocalManager = this.iapManager;
		
		if ( iapLocalManager.helper != null )
		{
			iapLocalManager.helper.disconnect();
		}

		// no listener callback on destroy
		for( Object activityListener : KrmListeners.mActivityListeners )
		{
		}
		
		super.onDestroy();
		System.gc(); 
		System.exit(0);
	}

     
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) 
	{
		 super.onWindowFocusChanged(hasFocus);

		FrameLayout.LayoutParams contentFrameParams = (FrameLayout.LayoutParams)contentFrame.getLayoutParams();
		if (contentFrameParams != null) {
			contentFrameParams.width = AppContext.mWidth;
			contentFrameParams.height = AppContext.mHeight;
			contentFrame.setLayoutParams(contentFrameParams);
		}

		if (hasFocus) {
			if(AudioThread != null) 
			{
		   	 	AudioThread.ResumeSound();
			}
			if(AudioInThread != null) 
			{
		   	 	AudioInThread.ResumeRecord();
			}
		 } else {
			if(AudioThread != null) 
			{
		   	 	AudioThread.PauseSound();
			}	
			if(AudioInThread != null) 
			{
		   	 	AudioInThread.PauseRecord();
			}				
		 }
	    
	    if (hasFocus) {
	    	setImmersiveMode();
	    }

		MainActivity.mHasFocus = hasFocus;
	
	}

	/**
	 * getInstallerPackageName gives null when no installer is recorded, and that returns false.
	 */
	public static boolean verifyInstaller() {
		String installer = AppContext.mOwnerActivity.getApplicationContext().getPackageManager()
				.getInstallerPackageName(AppContext.mOwnerActivity.getApplicationContext().getPackageName());
		// installed via the Play Store
		return installer != null && installer.startsWith("com.android.vending");
	}

}
