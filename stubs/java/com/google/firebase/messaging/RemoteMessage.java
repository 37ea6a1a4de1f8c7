// Stand-in for Firebase Cloud Messaging's RemoteMessage, under the field names that
// PushNotificationService reads: a, the message's Bundle as delivered, and b, its data map, which
// is null until the first reader fills it from a.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage
{
    public Bundle a;
    public Map<String, String> b;

    public RemoteMessage(Bundle bundle)
    {
        a = bundle;
    }
}
