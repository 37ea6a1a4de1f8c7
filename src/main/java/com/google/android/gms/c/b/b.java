package com.google.android.gms.c.b;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.b_2;

public final class b extends com.google.android.gms.common.internal.h
{
    private final Bundle a;

    public b(
            Context context,
            Looper looper,
            com.google.android.gms.common.internal.d settings,
            com.google.android.gms.auth.api.c authOptions,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
    {
        super(context, looper, 16, settings, connectionCallbacks, connectionFailedListener);

        // Any non-null authOptions throws, so callers must pass null.
        if (authOptions != null)
        {
            throw new NoSuchMethodError();
        }

        // This bundle is created empty and never filled here. m returns the same instance on every
        // call.
        a = new Bundle();
    }

    @Override
    public final String e_()
    {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final String b()
    {
        // This descriptor must equal the one queried in the binder lookup below.
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    public final int e()
    {
        return 12451000;
    }

    @Override
    public final boolean i()
    {
        // Returns true only when the account name is non-empty and settings.a(b_2.a) yields a
        // non-empty result.
        com.google.android.gms.common.internal.d settings = this.i_4;
        String name = settings.a != null ? settings.a.name : null;

        if (TextUtils.isEmpty(name))
        {
            return false;
        }

        return !settings.a(b_2.a).isEmpty();
    }

    /**
     * Returns null for a null binder. An in-process object implementing c is returned directly,
     * and any other binder is wrapped in a new d.
     */
    @Override
    public final IInterface a(IBinder service)
    {
        if (service == null)
        {
            return null;
        }

        IInterface queryLocalInterface =
            service.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");

        if (queryLocalInterface instanceof c)
        {
            return ((c)queryLocalInterface);
        }

        return new com.google.android.gms.c.b.d(service);
    }

    @Override
    public final Bundle m()
    {
        return a;
    }
}
