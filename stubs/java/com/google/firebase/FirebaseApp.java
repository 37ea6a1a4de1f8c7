// Stand-in for Firebase's FirebaseApp, with the one call NotificationsUtils.InitFirebase makes:
// the app's default instance, bound to the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /** Made once; later calls return the same instance. */
    public static synchronized FirebaseApp initializeApp(Context context)
    {
        if (defaultApp == null)
            defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }
}
