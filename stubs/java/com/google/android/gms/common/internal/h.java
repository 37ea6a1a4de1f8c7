// Stand-in for Play services' base class of a service client (obfuscated h): it keeps the client
// settings (i_4) for its subclass, which names the service, its binder interface and its needs.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class h
{
    protected final d i_4;

    protected h(Context context, Looper looper, int serviceId, d settings, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
    {
        i_4 = settings;
    }

    /** The intent action that starts the service. */
    public abstract String e_();

    /** The service's binder interface descriptor. */
    public abstract String b();

    /** The least Play services version the service needs. */
    public abstract int e();

    /** Whether the client needs a signed-in account. */
    public abstract boolean i();

    /** The service's interface for its binder. */
    public abstract IInterface a(IBinder service);

    /** Extras for the request to the service. */
    public abstract Bundle m();
}
