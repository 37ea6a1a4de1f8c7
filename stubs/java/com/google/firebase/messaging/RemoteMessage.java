// Stand-in for Firebase Cloud Messaging's RemoteMessage, with the fields that
// PushNotificationService reads: bundle, the message as delivered, and data, its data map, which
// is null until the first reader fills it from bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage
{
    public Bundle bundle;
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle)
    {
        this.bundle = bundle;
    }
}
