// Stand-in for Play services' GmsClient, the base class of a service client: it keeps the client
// settings for its subclass, which names the service, its binder interface and its needs.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class GmsClient
{
    private final ClientSettings clientSettings;

    protected GmsClient(Context context, Looper looper, int serviceId, ClientSettings settings, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
    {
        clientSettings = settings;
    }

    protected final ClientSettings getClientSettings()
    {
        return clientSettings;
    }

    /** The intent action that starts the service. */
    public abstract String getStartServiceAction();

    /** The service's binder interface descriptor. */
    public abstract String getServiceDescriptor();

    /** The least Play services version the service needs. */
    public abstract int getMinApkVersion();

    /** Whether the client needs a signed-in account. */
    public abstract boolean requiresSignIn();

    /** The service's interface for its binder. */
    public abstract IInterface createServiceInterface(IBinder service);

    /** Extras for the request to the service. */
    public abstract Bundle getGetServiceRequestExtraArgs();
}
