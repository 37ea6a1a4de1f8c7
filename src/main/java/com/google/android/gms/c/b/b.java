/*
 * Subclasses GmsClient with fixed values for an auth service: a start action, an interface
 * descriptor, a minimum APK version and a bundle of extra request arguments.
 * createServiceInterface turns a bound binder into an IInterface, using a same-process
 * implementation when one is registered under the descriptor. requiresSignIn decides from the
 * client settings' account and scopes whether sign-in is needed.
 */
package com.google.android.gms.c.b;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;

public final class b extends com.google.android.gms.common.internal.GmsClient
{
    private final Bundle extraArgs;

    public b(
            Context context,
            Looper looper,
            com.google.android.gms.common.internal.ClientSettings settings,
            com.google.android.gms.auth.api.AuthProxyOptions authOptions,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
    {
        super(context, looper, 16, settings, connectionCallbacks, connectionFailedListener);

        if (authOptions != null)
        {
            throw new NoSuchMethodError();
        }

        // This bundle is created empty and never filled here.
        // getGetServiceRequestExtraArgs returns the same instance on every call.
        extraArgs = new Bundle();
    }

    @Override
    public final String getStartServiceAction()
    {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final String getServiceDescriptor()
    {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    public final int getMinApkVersion()
    {
        return 12451000;
    }

    @Override
    public final boolean requiresSignIn()
    {
        // Returns true only when the account name is non-empty and the settings grant scopes for
        // Auth.PROXY_API.
        com.google.android.gms.common.internal.ClientSettings settings = getClientSettings();
        // A missing account gives a null name, and TextUtils.isEmpty treats null like an empty
        // string, so both cases return false before any scopes are checked.
        String name = settings.getAccount() != null ? settings.getAccount().name : null;

        if (TextUtils.isEmpty(name))
        {
            return false;
        }

        return !settings.getApplicableScopes(Auth.PROXY_API).isEmpty();
    }

    @Override
    public final IInterface createServiceInterface(IBinder service)
    {
        // A null binder gives a null interface rather than a wrapper.
        if (service == null)
        {
            return null;
        }

        // Android's queryLocalInterface returns an object only when the binder lives in this
        // process and registered this exact descriptor. The string must therefore match
        // getServiceDescriptor, or the local lookup misses.
        IInterface queryLocalInterface =
            service.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");

        if (queryLocalInterface instanceof c)
        {
            return ((c)queryLocalInterface);
        }

        // A binder with no matching local object is wrapped in a new d.
        return new com.google.android.gms.c.b.d(service);
    }

    @Override
    public final Bundle getGetServiceRequestExtraArgs()
    {
        return extraArgs;
    }
}
