/*
 * Keeps the app's listener lists and reaches optional classes by reflection. RegisterListener
 * sorts an object into the key, touch and activity lists by the interfaces it implements. The
 * other methods load a class by its fully qualified name at call time and use public static
 * members on it; any exception, from a missing class or method to a failed cast, is swallowed, and
 * methods with a result return a fallback of null, false, 0 or -1 instead. Only GetActivity caches
 * what it finds.
 */
package com.quanonia.application;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class KrmListeners
{
    /**
     * Each list is null until the first RegisterListener call, so readers must check for null.
     */
    public static ArrayList<IKeyListener> mKeyListeners;
    public static ArrayList<ITouchListener> mTouchListeners;
    public static ArrayList<IActivityListener> mActivityListeners;

    /**
     * An object implementing several of the interfaces joins each matching list; one implementing
     * none is ignored, and registering the same object twice adds it twice.
     */
    public static void RegisterListener(Object listener) {
        if (mKeyListeners == null)
            mKeyListeners = new ArrayList<IKeyListener>();

        if (mTouchListeners == null)
            mTouchListeners = new ArrayList<ITouchListener>();

        if (mActivityListeners == null)
            mActivityListeners = new ArrayList<IActivityListener>();

        if (listener instanceof IKeyListener)
            mKeyListeners.add((IKeyListener) listener);

        if (listener instanceof ITouchListener)
            mTouchListeners.add((ITouchListener) listener);

        if (listener instanceof IActivityListener)
            mActivityListeners.add((IActivityListener) listener);
    }

    /**
     * Cached only once non-null; a failed or null lookup is retried on the next call.
     */
    private static Activity gActivity = null;
    public static Activity GetActivity() {
        if (gActivity != null)
            return gActivity;

        try {
            Class<?> main_class = Class.forName("com.quanonia.application.MainActivity");
            if (main_class != null)
            {
                // invoke with a null receiver needs a static method; an instance method throws,
                // and the catch returns the fallback.
                Method method = main_class.getMethod("GetActivity");
                if (method != null)
                    gActivity = (Activity)method.invoke(null);
            }
        }
        catch (Exception ex) {
        }
        return gActivity;
    }

    /**
     * Returns -1 when the lookup fails; a null from the method also gives -1, since unboxing it
     * throws inside the try.
     */
    public static int GetAppName() {
        try {
            Class<?> main_class = Class.forName("com.quanonia.application.MainActivity");
            if (main_class != null)
            {
                Method method = main_class.getMethod("GetAppName");
                if (method != null)
                    return (Integer)method.invoke(null);
            }
        }
        catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Fallback is 0, so a failure and a real 0 look the same to the caller.
     */
    public static int GetIcon() {
        int res = 0;
        try {
            Class<?> main_class = Class.forName("com.quanonia.application.MainActivity");
            if (main_class != null)
            {
                Method method = main_class.getMethod("GetIcon");
                if (method != null)
                    res = (Integer)method.invoke(null);
            }
        }
        catch (Exception ex) {
        }
        return res;
    }

    public static int GetNotificationIcon() {
        int res = 0;
        try {
            Class<?> main_class = Class.forName("com.quanonia.application.MainActivity");
            if (main_class != null)
            {
                Method method = main_class.getMethod("GetNotificationIcon");
                if (method != null)
                    res = (Integer)method.invoke(null);
            }
        }
        catch (Exception ex) {
        }
        return res;
    }

    /**
     * Not cached; each call repeats the reflective lookup.
     */
    public static Class<?> GetClass() {
        try {
            Class<?> main_class = Class.forName("com.quanonia.application.MainActivity");
            if (main_class != null)
            {
                Method method = main_class.getMethod("GetClass");
                if (method != null)
                    return (Class<?>)method.invoke(null);
            }
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * Returns null below Android O. The lookup goes to AppContext, not MainActivity.
     */
    @android.annotation.SuppressLint("NewApi")
    public static android.app.NotificationChannel GetNotificationChannel() {
        try {
            // The version check comes first, so older systems never load or call into AppContext
            // here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Class<?> main_class = Class.forName("com.quanonia.application.AppContext");
                if (main_class != null) {
                    Method method = main_class.getMethod("CreateNotificationChannel");
                    if (method != null)
                        return (android.app.NotificationChannel) method.invoke(null);
                }
            }
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * Not cached; each call repeats the reflective lookup and may return a different layout.
     */
    public static FrameLayout GetFrameLayout() {
        try {
            Class<?> main_class = Class.forName("com.quanonia.application.MainActivity");
            if (main_class != null)
            {
                Method method = main_class.getMethod("GetFrameLayout");
                if (method != null)
                    return (FrameLayout)method.invoke(null);
            }
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * False both when the app is in the background and when the lookup fails.
     */
    public static boolean IsForeground() {
        try {
            Class<?> main_class = Class.forName("com.quanonia.application.MainActivity");
            if (main_class != null)
            {
                Method method = main_class.getMethod("IsForeground");
                if (method != null)
                    return (Boolean)method.invoke(null);
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * If the licensing class or its static method is missing, nothing happens and the caller is
     * not told.
     */
    public static void LaunchLVL () {
        try {
            Class<?> main_class = Class.forName("com.android.vending.licensing.mLicenseCheckerCallback");
            if (main_class != null)
            {
                Method method = main_class.getMethod("LaunchLicenseVerification");
                if (method != null)
                    method.invoke(null);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Class.forName with one argument also initializes the class, running its static initializers
     * on the first successful call.
     */
    public static Class<?> GetOBBDownloaderActivityClass () {
        try {
            Class<?> main_class = Class.forName("com.quanonia.application.obbdownloader.OBBDownloaderActivity");
            return main_class;
        }
        catch (Exception ex) {
        }
        return null;
    }

    @android.annotation.SuppressLint("NewApi")
    public static boolean ObbDoesFileExist(android.content.Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        try {
            Class<?> main_class = Class.forName("com.google.android.vending.expansion.downloader.Helpers");
            if (main_class != null)
            {
                // Parameter types must match exactly: Long.TYPE and Boolean.TYPE are the primitive
                // long and boolean, and the boxed classes would not find this method.
                Class<?>[] cArg = new Class[4];
                cArg[0] = Context.class;
                cArg[1] = String.class;
                cArg[2] = Long.TYPE;
                cArg[3] = Boolean.TYPE;

                Method method = main_class.getMethod("doesFileExist", cArg);
                if (method != null)
                    return (Boolean)method.invoke(null, context, fileName, fileSize, deleteFileOnMismatch);
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * Hands the intent to NotificationsUtils.ProcessIntent; without that class the intent is
     * dropped silently.
     */
    public static void ProcessNotificationsIntent (android.content.Intent intent) {
        try {
            Class<?> main_class = Class.forName("com.quanonia.social.NotificationsUtils");
            if (main_class != null)
            {
                Class<?>[] cArg = new Class[1];
                cArg[0] = android.content.Intent.class;

                Method method = main_class.getMethod("ProcessIntent", cArg);
                if (method != null)
                    method.invoke(null, intent);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Always passes "" as the first argument and true as the third; only success varies. The
     * fourth is the pending push handle.
     */
    public static void SendPushReceiverResult (String success) {
        try {
            Class<?> main_class = Class.forName("com.quanonia.social.pushnotifications.PushNotificationService");
            if (main_class != null)
            {
                // Signature String, String, boolean, long; the primitives again need TYPE rather
                // than the boxed classes.
                Class<?>[] cArg = new Class[4];
                cArg[0] = String.class;
                cArg[1] = String.class;
                cArg[2] = Boolean.TYPE;
                cArg[3] = Long.TYPE;

                // The pending handle that PushNotificationService passes with a received push. It
                // is single use, so it is cleared here as well.
                Field syncField = Class.forName("com.quanonia.social.NotificationsUtils").getField("PushReceiveResultSyncCall");
                // getLong with a null receiver reads the static field.
                long syncCall = syncField.getLong(null);

                Method method = main_class.getMethod("nativePushReceiveResult", cArg);
                if (method != null)
                    method.invoke(null, "", success, true, syncCall);
                // Cleared only after the invoke returns; if any earlier step throws, the handle is
                // left as it was.
                syncField.setLong(null, 0);
            }
        }
        catch (Exception ex) {
        }
    }
}
